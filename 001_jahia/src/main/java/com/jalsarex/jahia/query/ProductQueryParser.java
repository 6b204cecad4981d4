/*
 * Turns a JCR query on products into product search parameters for a server URL. The base parser
 * walks the constraint tree and calls the discover hooks. Equality comparisons fill one field per
 * known property. A descendant path accepted by pathExpReg gives the product id, a full-text
 * expression gives the search text, and the first ordering gives the sort field and direction.
 * addToServerUrl, called after parse, writes the pagination parameters from the parent class, then
 * every field, the language and the shipping country taken from the request context.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.Calendar;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

public class ProductQueryParser extends PaginationQueryParser {

    /**
     * Supplied by the caller; discoverDescendantConstraint checks every ancestor path against it.
     */
    private Pattern pathExpReg;

    private String id;
    private String xtype;
    private String name;
    private String code;
    private String categoryPath;
    private String feature;
    private String brandId;
    private String promotionId;
    private Boolean hasPromotion;
    private String tagName;
    private String priceRange;
    private Calendar creationDateMin;
    private Boolean featured;
    private String notation;

    private String variations;

    private String orderBy;
    private String orderDirection;
    /**
     * Boxed so that an unset value stays null, distinct from an explicit false.
     */
    private Boolean inStockOnly;

    private String fullSearch;

    public ProductQueryParser(Pattern pathExpReg) {
        this.pathExpReg = pathExpReg;
    }

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {
        // Only the literal's string is kept and the named property is ignored; a second full-text
        // constraint replaces the first.
        fullSearch = value.getString();
        // full-text searches also return out-of-stock products
        inStockOnly = false;
    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {
        // Each test below is independent and accepts only equality, so a range or LIKE on any of
        // these properties is dropped. When the same property is compared twice, the last
        // comparison visited wins.
        if ("xtype".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.xtype = value.getString();
        }
        if ("name".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.name = value.getString();
        }
        if ("code".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.code = value.getString();
        }
        if ("categoryPath".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.categoryPath = value.getString();
        }
        if ("feature".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.feature = value.getString();
        }
        if ("brandId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.brandId = value.getString();
        }
        if ("promotionId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.promotionId = value.getString();
        }
        if ("hasPromotion".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.hasPromotion = value.getBoolean();
        }
        if ("tagName".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.tagName = value.getString();
        }
        if ("priceRange".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.priceRange = value.getString();
        }
        if ("creationDateMin".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            // getDate accepts either a JCR date or a string in yyyy-MM-dd'T'HH:mm:ss'Z' form, and
            // throws a RepositoryException when that string cannot be parsed.
            this.creationDateMin = getDate(value);
        }
        if ("featured".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.featured = value.getBoolean();
        }
        if ("notation".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.notation = value.getString();
        }
        if ("variations".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.variations = value.getString();
        }
        if ("inStockOnly".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            // Visiting order decides between this and the full-text hook: whichever runs last sets
            // inStockOnly, and the base parser visits the left side of an And before the right.
            this.inStockOnly = value.getBoolean();
        }
    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {
        // Only the first ordering is kept; parse passes ASC or DESC, which is stored as asc or
        // desc.
        if (orderBy == null) {
            orderBy = propertyValue.getPropertyName();
            orderDirection = order.toLowerCase();
        }
    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {
        PathMatcher path = new PathMatcher(ancestorPath);
        if (path.isMatches(pathExpReg)) {
            // The id is the last value the matcher yields, taken only when isMatches accepts the
            // path.
            id = path.last();
        }
    }

    @Override
    public void addToServerUrl(ServerUrlGet url) {
        // The pagination parameters are added first.
        super.addToServerUrl(url);
        url.addParam("id", id);
        url.addParam("xtype", xtype);
        url.addParam("name", name);
        url.addParam("fullText", fullSearch);
        url.addParam("code", code);
        url.addParam("categoryPath", categoryPath);
        url.addParam("feature", feature);
        url.addParam("brandId", brandId);
        url.addParam("promotionId", promotionId);
        url.addParam("hasPromotion", hasPromotion);
        url.addParam("tagName", tagName);
        url.addParam("priceRange", priceRange);
        // The format keeps only the date part and writes a literal midnight, so any time of day on
        // the value becomes T00:00:00.
        url.addParam("creationDateMin", creationDateMin, "yyyy-MM-dd'T'00:00:00");
        url.addParam("featured", featured);
        url.addParam("notation", notation);
        url.addParam("variations", variations);
        url.addParam("orderBy", orderBy);
        url.addParam("orderDirection", orderDirection);
        // lang comes from a jcr:language equality that the base parser handles itself.
        url.addParam("lang", lang);
        url.addParam("inStockOnly", inStockOnly);
        // Read from the request context when the URL is built, not from the query.
        url.addParam("country", CFRequestContext.getShippingInfo().getCountry());
    }
}
