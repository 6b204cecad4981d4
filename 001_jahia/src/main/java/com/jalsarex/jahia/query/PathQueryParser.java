/*
 * Every hook ignores its constraint or ordering. Running parse therefore fills only the base
 * state: language, limit, offset and the path pattern that isMatchPath uses.
 */
package com.jalsarex.jahia.query;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;

public class PathQueryParser extends QueryParser {

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {

    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {

    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {

    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {

    }

}
