/*
 * Collects category filters from a parsed JCR query and writes them as server URL parameters.
 * While the base parser walks the constraints, equality comparisons on hide, parentId, brandId and
 * promotionId are stored. addToServerUrl emits these together with categoryPath. Other operators
 * and properties are ignored, and so are full-text, descendant and ordering constraints.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

public class CategoryQueryParser extends QueryParser {

    private Boolean hide;
    private Long parentId;
    private Long brandId;
    private Long promotionId;
    /**
     * Set only through the two-argument constructor; discoverComparisonConstraint does not look
     * for this property.
     */
    private String categoryPath;

    public CategoryQueryParser(){}

    /**
     * These values act as defaults: an equality on hide in the parsed query replaces the hide
     * given here.
     */
    public CategoryQueryParser(boolean hide, String categoryPath){
        this.hide = hide;
        this.categoryPath = categoryPath;
    }

    public CategoryQueryParser(boolean hide) {
        this.hide = hide;
    }

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {

    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {

    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {
        if ("hide".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            hide = value.getBoolean();
        }
        if ("parentId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            // value.getLong converts the literal, so a value that cannot be read as a number makes
            // the JCR value throw a ValueFormatException out of parse.
            parentId = value.getLong();
        }
        if ("brandId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            brandId = value.getLong();
        }
        if ("promotionId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            promotionId = value.getLong();
        }
    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {

    }

    public void addToServerUrl(ServerUrlGet url) {
        // As for brands, the hide value goes out under the parameter name hidden.
        url.addParam("hidden", hide);
        url.addParam("parentId", parentId);
        url.addParam("brandId", brandId);
        url.addParam("promotionId", promotionId);
        url.addParam("categoryPath", categoryPath);
    }
}
