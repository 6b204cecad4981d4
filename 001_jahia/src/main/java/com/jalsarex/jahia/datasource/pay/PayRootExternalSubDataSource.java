/*
 * Serves the single root node "/" of the pay content tree as a pay:rootContent node with four
 * fixed children. The children are the first path segments that other sub data sources match, such
 * as /countries and /shippingCountries.
 */
package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class PayRootExternalSubDataSource extends AbstractPaySubDataSource {

    /**
     * Matches only the root path "/".
     */
    private static Pattern ROOT_PATTERN = Pattern.compile("^/$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] { "pay:rootContent" };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(ROOT_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(PayDataSource ds,
            PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache()
                .getByPath(path) : null;
        // The root has no remote data, so it is built from the path and cached even when useCache
        // is false.
        if (externalData == null && path.isMatches(ROOT_PATTERN)) {
            externalData = createExternalData(ds, "pay:rootContent", path);
            ds.getCache().set(externalData);
        }

        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(PayDataSource ds, PayClient client, PathMatcher path,
            boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null && path.isMatches(ROOT_PATTERN)) {
            children = new ArrayList<String>();

            // These names become child paths such as /countries and /users. They must match the
            // path patterns of the sub data sources that serve those subtrees. The list keeps this
            // order.
            children.add("users");
            children.add("countries");
            children.add("billingCountries");
            children.add("shippingCountries");

            ds.getCache().setChildren(path, children);
        }

        return children;
    }

    @Override
    public List<String> executeQuery(PayDataSource ds, PayClient client, String nodeType,
            ExternalQuery query) throws RepositoryException, JSONException {
        // Returns null for every query.
        return null;
    }
}
