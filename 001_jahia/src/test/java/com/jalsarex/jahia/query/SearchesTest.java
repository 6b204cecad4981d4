/*
 * Covers JCR-SQL2 queries on the store's external nodes in two ways. names() runs a query through
 * the session's query manager and lists the names of the returned nodes, so the results come from
 * the mounted store. url() passes a query object model to one of the module's query parsers and
 * reads back the server URL that parser builds. The parser path goes through an ExternalQuery
 * carrying source, constraint, orderings, limit and offset, then calls addToServerUrl by
 * reflection on a ServerUrlGet rooted at /p and URL-decodes the result so the expected strings
 * stay readable.
 */
package com.jalsarex.jahia.query;

import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;
import javax.jcr.query.qom.QueryObjectModel;

import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.util.CFRequestContext;
import org.jahia.modules.external.ExternalQuery;
import org.junit.Test;

public class SearchesTest {

    private static final String STORE = MountedSite.SITE + "/cf-store";

    @Test
    public void searchesAnsweredByTheStore() throws Exception {
        // Product queries are limited to the store path; the trailing AND lets each case append
        // its own condition.
        String products = "SELECT * FROM [store:product] AS p WHERE ISDESCENDANTNODE(p, '" + STORE + "') AND ";
        assertEquals("[101, 102]", names(products + "p.categoryPath = 'clothes/shirts'", -1, 0));
        String all = products + "p.xtype <> 'none' ORDER BY p.name DESC";
        // Limit 2 at offset 0, then limit 2 at offset 2, read two pages of two from the same
        // ordered query.
        assertEquals("[102, 101]", names(all, 2, 0));
        assertEquals("[103, 104]", names(all, 2, 2));
        assertEquals("[1001, 1002]", names("SELECT * FROM [store:sku] AS s WHERE s.path LIKE '" + STORE + "/products/101/%'", -1, 0));
        assertEquals("[c101-1]", names("SELECT * FROM [jnt:post] AS c WHERE ISDESCENDANTNODE(c, '" + STORE + "/products/101/comments')", -1, 0));
        assertEquals("[Nordic Wear]", names("SELECT * FROM [store:brand] AS b WHERE b.categoryPath = 'clothes/shoes'", -1, 0));
        assertEquals("[shirts, shoes]", names("SELECT * FROM [store:category] AS c WHERE c.parentId = 1", -1, 0));
        assertEquals("[summer, bestseller]", names("SELECT * FROM [store:tag] AS t WHERE t.categoryId = 2", -1, 0));
        assertEquals("[2]", names("SELECT * FROM [store:promotion] AS p WHERE p.categoryPath = 'clothes/shirts'", -1, 0));
        assertEquals("[3, 2, 1]", names("SELECT * FROM [store:promotion] AS p ORDER BY p.[store:code]", -1, 0));
    }

    @Test
    public void parsersMapConstraintsToParameters() throws Exception {
        // The product and SKU parsers append the request context's country as country=FR;
        // dispose() in finally clears it before the other parsers run.
        CFRequestContext.setCountryCode("FR");
        try {
            // Limit 10 and offset 25 give maxItemPerPage=10 and pageOffset=2 (25 / 10 rounded
            // down), the descendant path gives id=101 through the pattern's group, and the date is
            // cut to midnight; the second ordering, the > on xtype and the name and code
            // conditions produce no parameter.
            assertEquals("/p?maxItemPerPage=10&pageOffset=2&id=101&xtype=clothing&fullText=linen shirt&categoryPath=clothes"
                    + "&brandId=1&tagName=summer&priceRange=0:::5000&creationDateMin=2024-03-01T00:00:00&featured=true"
                    + "&orderBy=price&orderDirection=desc&lang=en&inStockOnly=false&country=FR",
                    url(new ProductQueryParser(Pattern.compile("^/products/([0-9]+)$")), "SELECT * FROM [store:product] AS p"
                    + " WHERE ISDESCENDANTNODE(p, '/products/101') AND p.xtype = 'clothing' AND CONTAINS(p.*, 'linen shirt')"
                    + " AND p.categoryPath = 'clothes' AND p.brandId = '1' AND p.tagName = 'summer' AND p.xtype > 'ignored'"
                    + " AND p.priceRange = '0:::5000' AND p.creationDateMin = CAST('2024-03-01T15:30:00.000Z' AS DATE)"
                    + " AND p.featured = true AND p.[jcr:language] = 'en' AND (NOT LOCALNAME(p) = '102') AND LOCALNAME(p) LIKE '10%'"
                    + " AND NOT p.code = 'X' ORDER BY p.price DESC, p.name", 10, 25));
            // Offset 0 adds no pageOffset, and the SKU id comes from the last path segment
            // captured by the pattern.
            assertEquals("/p?maxItemPerPage=5&id=1001&code=S-1&country=FR", url(new SkuQueryParser(Pattern.compile("^/products/[0-9]+/skus/([0-9]+)$")),
                    "SELECT * FROM [store:sku] AS s WHERE ISDESCENDANTNODE(s, '/products/101/skus/1001') AND s.code = 'S-1'", 5, 0));
        } finally {
            CFRequestContext.dispose();
        }
        // The hide condition maps to hidden, and promotionId keeps its numeric value 2.
        assertEquals("/p?hidden=true&categoryPath=shoes&promotionId=2",
                url(new BrandQueryParser(), "SELECT * FROM [store:brand] AS b WHERE b.hide = true AND b.categoryPath = 'shoes' AND b.promotionId = 2", -1, 0));
        assertEquals("/p?hidden=false&parentId=1&brandId=2&promotionId=3", url(new CategoryQueryParser(),
                "SELECT * FROM [store:category] AS c WHERE c.hide = false AND c.parentId = 1 AND c.brandId = 2 AND c.promotionId = 3", -1, 0));
        assertEquals("/p?categoryId=2", url(new TagQueryParser(), "SELECT * FROM [store:tag] AS t WHERE t.categoryId = 2", -1, 0));
        // PromotionSearchModel is used through the same QueryParser type; an ordering without a
        // direction gives asc, and the property name keeps its prefix.
        assertEquals("/p?maxItemPerPage=3&categoryPath=clothes&orderBy=store:endDate&orderDirection=asc", url(new PromotionSearchModel(),
                "SELECT * FROM [store:promotion] AS p WHERE p.categoryPath = 'clothes' ORDER BY p.[store:endDate]", 3, 0));
        // The comment parser exposes the product id from the path as a field rather than adding
        // URL parameters, and no orderings are passed to it.
        CommentQueryParser comments = new CommentQueryParser(Pattern.compile("^/products/([0-9]+)/comments$"));
        QueryObjectModel q = qom("SELECT * FROM [jnt:post] AS c WHERE ISDESCENDANTNODE(c, '/products/101/comments')");
        comments.parse(new ExternalQuery(q.getSource(), q.getConstraint(), null, -1, 0));
        assertEquals("101", comments.productId);
        // The >= and <= date bounds become start_date and end_date, while the strict > bound adds
        // nothing; the time parameters are removed with replaceAll so only the dates are compared.
        assertEquals("/p?transaction_uuid=t-1&amount=4990&start_date=2024-01-01&end_date=2024-12-31&transaction_status=PAID",
                url(new SearchQueryParser(), "SELECT * FROM [pay:transaction] AS t WHERE t.transactionUuid = 't-1' AND t.amount = 4990"
                + " AND t.transactionDate >= CAST('2024-01-01T00:00:00.000Z' AS DATE) AND t.transactionDate <= CAST('2024-12-31T00:00:00.000Z' AS DATE)"
                + " AND t.transactionDate > CAST('2020-01-01T00:00:00.000Z' AS DATE) AND t.status = 'PAID'", -1, 0).replaceAll("&(start|end)_time=[0-9:]+", ""));
    }

    /**
     * addToServerUrl is found by reflection on the parser's runtime class, so it must be public
     * and take exactly one ServerUrlGet.
     */
    private static String url(QueryParser parser, String sql, long limit, long offset) throws Exception {
        QueryObjectModel q = qom(sql);
        parser.parse(new ExternalQuery(q.getSource(), q.getConstraint(), q.getOrderings(), limit, offset));
        ServerUrlGet url = new ServerUrlGet("/p", "UTF-8");
        parser.getClass().getMethod("addToServerUrl", ServerUrlGet.class).invoke(parser, url);
        // buildUrl with an empty string appends the query to /p, and decoding undoes the encoding
        // of spaces and colons, as in "linen shirt".
        return URLDecoder.decode(url.buildUrl(""), "UTF-8");
    }

    /**
     * The cast relies on the query manager returning a QueryObjectModel for SQL2 queries.
     */
    private static QueryObjectModel qom(String sql) throws Exception {
        return (QueryObjectModel) MountedSite.session().getWorkspace().getQueryManager().createQuery(sql, Query.JCR_SQL2);
    }

    /**
     * A negative limit means no paging; otherwise limit and offset are set together, and the names
     * come back in result order, as in [101, 102].
     */
    public static String names(String sql, long limit, long offset) throws Exception {
        Query query = MountedSite.session().getWorkspace().getQueryManager().createQuery(sql, Query.JCR_SQL2);
        if (limit >= 0) {
            query.setLimit(limit);
            query.setOffset(offset);
        }
        List<String> names = new ArrayList<String>();
        for (NodeIterator it = query.execute().getNodes(); it.hasNext(); ) {
            names.add(it.nextNode().getName());
        }
        return names.toString();
    }
}
