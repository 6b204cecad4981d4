/*
 * Builds promotion search parameters. While the base parser walks the query, it captures an
 * equality on categoryPath and the first ordering. addToServerUrl writes them after the pagination
 * parameters from PaginationQueryParser. Full-text and descendant constraints are ignored.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

public class PromotionSearchModel extends PaginationQueryParser {

    private String categoryPath;
    private String orderBy;
    private String orderDirection;

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {

    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {

    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {
        if ("categoryPath".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.categoryPath = value.getString();
        }
    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {
        // Later orderings are ignored; the direction arrives from parse as ASC or DESC and is kept
        // in lower case.
        if (orderBy == null) {
            orderBy = propertyValue.getPropertyName();
            orderDirection = order.toLowerCase();
        }
    }

    @Override
    public void addToServerUrl(ServerUrlGet url) {
        // Writes maxItemPerPage and, when offset and limit allow it, pageOffset before the
        // promotion parameters.
        super.addToServerUrl(url);
        url.addParam("categoryPath", this.categoryPath);
        url.addParam("orderBy", orderBy);
        url.addParam("orderDirection", orderDirection);
    }
}
