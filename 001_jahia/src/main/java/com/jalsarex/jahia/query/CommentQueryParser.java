/*
 * Pulls a product id out of the ancestor path of a descendant constraint. Callers read it from the
 * public productId field after parse. Comparisons, full-text search and ordering are ignored, and
 * nothing is written to a URL.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.util.PathMatcher;

import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;

public class CommentQueryParser extends QueryParser {

    private Pattern pathExpReg;
    public String productId;

    public CommentQueryParser(Pattern pathExpReg) {
        this.pathExpReg = pathExpReg;
    }

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {

    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {
        PathMatcher matcher = new PathMatcher(ancestorPath);
        if (matcher.isMatches(pathExpReg)) {
            // Stays null when no descendant path satisfies pathExpReg; if several do, the last one
            // visited wins.
            productId = matcher.first();
        }
    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {

    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {

    }

}
