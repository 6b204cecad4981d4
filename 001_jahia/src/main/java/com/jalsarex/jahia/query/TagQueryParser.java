/*
 * Reads a category id from an equality constraint in a JCR query and passes it as the only
 * parameter of the tag request; the full-text, descendant and ordering callbacks do nothing.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

/**
 * Parser for tag repository.
 */
public class TagQueryParser extends QueryParser {
    private Long categoryId;
    
    @Override
    public void discoverFullTextSearchConstraint(PropertyValue pv, Value value) throws RepositoryException {
    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {
    }

    @Override
    public void discoverComparisonConstraint(PropertyValue pv, String operator, Value value) throws RepositoryException {
		// "categoryId"
		if ("categoryId".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			// getLong throws a RepositoryException when the value is not numeric; when several
			// equal constraints name categoryId, the last one wins.
			categoryId = value.getLong();
		}
    }

    @Override
    public void discoverOrdering(PropertyValue pv, String order) throws RepositoryException {
    }
    
    public void addToServerUrl(ServerUrlGet serverUrl) {
        serverUrl.addParam("categoryId", categoryId);
    }
}
