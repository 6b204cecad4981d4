/*
 * Collects brand filters from a parsed JCR query and writes them as server URL parameters. The
 * base parser walks the constraint tree and calls discoverComparisonConstraint for each plain
 * comparison. Only equality tests on hide, categoryPath and promotionId are kept; other operators
 * and properties are dropped. addToServerUrl then emits the kept values. The full-text, descendant
 * and ordering hooks do nothing.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

public class BrandQueryParser extends QueryParser {

    /**
     * Boxed, so it stays null until the constructor or a query sets it; the no-argument
     * constructor leaves it null.
     */
    private Boolean hide;
    private String categoryPath;
    private Long promotionId;

    public BrandQueryParser(){}

    public BrandQueryParser(boolean hide){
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
        if ("categoryPath".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            categoryPath = value.getString();
        }
        if ("promotionId".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            promotionId = value.getLong();
        }
    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {

    }

    public void addToServerUrl(ServerUrlGet url) {
        // The query property hide is sent under the parameter name hidden.
        url.addParam("hidden", hide);
        url.addParam("categoryPath", categoryPath);
        url.addParam("promotionId", promotionId);
    }
}
