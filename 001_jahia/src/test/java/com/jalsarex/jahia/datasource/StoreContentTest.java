/*
 * Checks what the store data source, mounted as cf-store, exposes: lists, products with their
 * children, path rules, the connected user's wishlist nodes, caching and flushes. Reads go either
 * through the JCR session from MountedSite or straight to the StoreDataSource from ds(). calls()
 * records which commerce server requests a body triggers by capturing the GET lines that the stub
 * server prints to standard output. A test can therefore prove a cache hit by the absence of a
 * request, and a flush by the request that follows it. The helpers names, node and ds are also
 * used by other tests.
 */
package com.jalsarex.jahia.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.cmd.AddBrandToWishListCommand;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.util.CFRequestContext;
import org.jahia.services.cache.CacheHelper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.render.RenderContext;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class StoreContentTest {

    private static final String STORE = MountedSite.SITE + "/cf-store";

    @Test
    public void listsAndItems() throws Exception {
        assertEquals("[Acme, Nordic Wear, Atelier]", names(STORE + "/brands"));
        assertEquals("http://acme.example", node("/brands/Acme").getProperty("website").getString());
        // getChildren answers child names straight from the data source, without going through
        // JCR.
        assertEquals("[clothes, events, archive]", ds().getChildren("/categories").toString());
        assertEquals("[shirts, shoes]", names(STORE + "/categories/clothes"));
        JCRNodeWrapper shirts = node("/categories/clothes/shirts");
        assertEquals("store:category", shirts.getPrimaryNodeTypeName());
        // The path property holds the category path relative to the categories root.
        assertEquals("clothes/shirts", shirts.getProperty("path").getString());
        assertEquals("[summer, bestseller, outdoor]", names(STORE + "/tags"));
        assertEquals("[1, 2, 3]", names(STORE + "/promotions"));
        assertEquals("SUMMER", node("/promotions/2").getProperty("store:code").getString());
        assertEquals("[FR, DE, US, JP]", names(STORE + "/countries"));
        assertEquals("[EUR, USD, GBP]", names(STORE + "/currencies"));
        // The rate is read as a double and compared with a delta of 0, so it must match exactly.
        assertEquals(0.011, node("/currencies/USD").getProperty("rate").getDouble(), 0);
    }

    @Test
    public void productWithItsChildren() throws Exception {
        JCRNodeWrapper product = node("/products/101");
        assertEquals("SHIRT-LINEN", product.getProperty("code").getString());
        assertEquals(STORE + "/categories/clothes/shirts", product.getProperty("category").getNode().getPath());
        assertEquals("Acme", product.getProperty("brand").getNode().getName());
        assertEquals(2, product.getProperty("tags").getValues().length);
        // A product lists all nine child sections in this fixed order; a section can still be
        // empty, as the SKU resources below show.
        assertEquals("[suggestions, skus, stocks, intraDayPeriods, datePeriods, features, properties, resources, comments]", names(product.getPath()));
        assertEquals("[1001, 1002]", names(product.getPath() + "/skus"));
        assertEquals("S", node("/products/101/skus/1001/variation1").getProperty("value").getString());
        assertEquals("[]", names(product.getPath() + "/skus/1001/resources"));
        assertEquals(2, node("/products/101/stocks/1002").getProperty("stock").getLong());
        assertEquals("[f101a, f101b]", names(product.getPath() + "/features"));
        assertEquals("Wash at 30C", node("/products/101/properties/Care").getProperty("value").getString());
        assertEquals("/img/101.jpg", node("/products/101/resources/1011").getProperty("url").getString());
        assertEquals("102", node("/products/101/suggestions/s101a").getProperty("product").getNode().getName());
        assertEquals("Nice shirt", node("/products/101/comments/c101-1").getProperty("jcr:title").getString());
        // Product 104 has a date period; it is the product whose move to the cart asks for a date
        // in WishlistActionsTest.
        assertEquals("[1]", names(STORE + "/products/104/datePeriods"));
        // listed before the product is loaded: its properties too
        assertTrue(ds().getChildren("/products/103").contains("properties"));
    }

    @Test
    public void pathRulesAndUnknownPaths() throws Exception {
        AbstractExternalDataSource<?> ds = ds();
        // itemExists judges by the shape of the path: variation3 is accepted but variation4 is
        // not, and a wishlist path is accepted whatever its name.
        assertTrue(ds.itemExists("/products/101/skus/1001/variation3"));
        assertTrue(ds.itemExists("/wishlistabc-1/w1/items/x"));
        // Product ids must be numeric, and a brand has no children.
        assertFalse(ds.itemExists("/products/abc"));
        assertFalse(ds.itemExists("/brands/a/b"));
        assertFalse(ds.itemExists("/products/101/skus/1001/variation4"));
        // Each path here must throw PathNotFoundException: an unknown id or brand, an unknown
        // root, a name with an extension and a wishlist of no known user.
        for (String path : new String[] {"/products/999", "/brands/Nobody", "/nothing", "/brands/Acme.html", "/wishlistnobody"}) {
            try {
                node(path);
                fail(path);
            } catch (PathNotFoundException e) {
                // expected
            }
        }
    }

    @Test
    public void connectedUsersWishlist() throws Exception {
        PayContentTest.asJane(() -> {
            UserInfos jane = CFRequestContext.getConnectedUserInfos();
            JsonSource lists = WishListClient.getWishlistList(ds().getClient(), jane, null);
            String wishlist = lists.get("wishlists").get(0).get("uuid").getString();
            // The brand given as "2" shows up below as the Nordic Wear node.
            WishListClient.addBrandToWishList(ds().getClient(), lists.get("uuid").getString(), wishlist,
                    new AddBrandToWishListCommand(lists.get("wishlists").get(0).get("name").getString(), "2", jane.getEmail()));
            // The wishlist list node is named "wishlist" plus the user's uuid, and it is listed
            // last among the store root's children while the user is connected.
            String list = STORE + "/wishlist" + jane.getUuid();
            assertTrue(names(STORE).endsWith(", wishlist" + jane.getUuid() + "]"));
            assertEquals("store:wishlistList", MountedSite.session().getNode(list).getPrimaryNodeTypeName());
            assertEquals("[" + wishlist + "]", names(list));
            assertEquals("[ideas, items, categories, brands]", names(list + "/" + wishlist));
            JCRNodeWrapper brand = (JCRNodeWrapper) MountedSite.session().getNode(list + "/" + wishlist + "/brands").getNodes().nextNode();
            assertEquals("store:wishBrand", brand.getPrimaryNodeTypeName());
            assertEquals("Nordic Wear", brand.getProperty("brand").getNode().getName());
            return null;
        });
        // Outside the user's request, the store root lists no wishlist node.
        assertEquals("[brands, categories, countries, currencies, products, tags, promotions]", names(STORE));
    }

    @Test
    public void cachesAndFlushes() throws Exception {
        StoreDataSource ds = ds();
        // The first load fills the cache, so loading the product again, or its stock child, makes
        // no server call.
        node("/products/102");
        assertEquals("[]", calls(() -> node("/products/102")));
        assertEquals("[]", calls(() -> node("/products/102/stocks/1003")));
        // Clears the recorded flushed paths so the assert below sees only the ones made by these
        // two flushes.
        CacheHelper.clearFlushedPaths();
        ds.flushProductStock("102");
        // flushProductStock drops the cached stock items of product 102.
        assertNull(ds.getCache().getByPath("/products/102/stocks/1003"));
        final RenderContext rc = MountedSite.render(MountedSite.SITE + "/home");
        // flushCart runs inside the filter because the cart path ends with the value of the
        // tracking cookie that the filter sets.
        MountedSite.inRequest(rc, () -> {
            ds.flushCart();
            return null;
        });
        String tracking = ((MockHttpServletResponse) rc.getResponse()).getCookie("cf-tracking").getValue();
        // Each flush records the repository path it flushed: the stock list of product 102 and the
        // cart named after the tracking cookie.
        assertEquals(Arrays.asList(STORE + "/products/102/stocks", STORE + "/cart" + tracking), CacheHelper.getFlushedPaths());
        // The product itself stays cached after a stock flush.
        assertNotNull(ds.getCache().getByPath("/products/102"));
        // Reading the stock again refetches only product 102; the regex removes the category,
        // brand and tag calls that the refetch may make.
        assertEquals("[GET /api/store/demo/products/102?historize=false]", calls(() -> node("/products/102/stocks/1003")).replaceAll(", GET /api/store/demo/(categories|brands|tags)/[a-z/]*[0-9]+", ""));
        ds.flushAllCache();
        // flushAllCache empties the cache, product included.
        assertNull(ds.getCache().getByPath("/products/102"));
        String query = "SELECT * FROM [store:promotion] AS p WHERE p.categoryPath = 'clothes'";
        // The first query calls the server and a second query in the same session makes no call,
        // while a session opened with other arguments calls again.
        assertEquals("[GET /api/store/demo/promotions?categoryPath=clothes]", calls(() -> query(query, MountedSite.session())));
        assertEquals("[]", calls(() -> query(query, MountedSite.session())));
        assertEquals("[GET /api/store/demo/promotions?categoryPath=clothes]",
                calls(() -> query(query, JCRSessionFactory.getInstance().getCurrentUserSession("live", Locale.ENGLISH, Locale.ENGLISH))));
    }

    private static Object query(String sql, javax.jcr.Session session) throws Exception {
        // Returns the number of nodes found, so that running the query forces it to execute.
        return session.getWorkspace().getQueryManager().createQuery(sql, javax.jcr.query.Query.JCR_SQL2).execute().getNodes().getSize();
    }

    /** The store server's calls made by body. */
    private static String calls(Callable<?> body) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Replaces standard output with an autoflushing buffer; the finally block restores it even
        // when body throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            body.call();
        } finally {
            System.setOut(out);
        }
        List<String> calls = new ArrayList<String>();
        for (String line : bytes.toString().split("\n")) {
            // Only GET lines printed by the stub server count; other output is ignored.
            if (line.startsWith("[commerce-server] GET")) {
                // Drops the 18-character "[commerce-server] " prefix and cuts at the last " -> ",
                // so "[commerce-server] GET /x -> ..." becomes "GET /x".
                calls.add(line.substring(18, line.lastIndexOf(" -> ")));
            }
        }
        return calls.toString();
    }

    static StoreDataSource ds() throws Exception {
        // Data sources are kept per site, so the shared site's identifier selects the shop's data
        // source.
        return StoreProviderFactory.getInstance().getDataSource(MountedSite.site().getIdentifier());
    }

    static JCRNodeWrapper node(String path) throws Exception {
        return MountedSite.session().getNode(STORE + path);
    }

    public static String names(String path) throws Exception {
        List<String> names = new ArrayList<String>();
        // Names are kept in the session's iteration order and returned in List.toString() form,
        // e.g. "[a, b]".
        for (NodeIterator it = MountedSite.session().getNode(path).getNodes(); it.hasNext(); ) {
            names.add(it.nextNode().getName());
        }
        return names.toString();
    }
}
