/*
 * Serves the root path "/" of the store mount as a store:rootContent node with a fixed title key
 * and a fixed list of section names as children. The node and its child list are read from and
 * written to the data source cache in the same way as in the other sub data sources. For a
 * connected user, a per-user wishlist name is appended to the children on each call. Queries are
 * not answered at this level.
 */
package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class StoreRootExternalSubDataSource extends AbstractStoreSubDataSource {

    /**
     * Matches the single slash and nothing else.
     */
    private static final Pattern ROOT_PATTERN = Pattern.compile("^/$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"store:rootContent"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(ROOT_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client,
                                                                  PathMatcher path, boolean useCache) throws JSONException {

        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            externalData = createExternalData(ds, "store:rootContent", path);
            // The title is given as a key string, not as literal text.
            externalData.setProperty("j:titleKey", "store_rootContent.title");
            // update cache
            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {

        // When useCache is false, the fixed list is rebuilt and written back to the cache.
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null) {
            children = new ArrayList<String>();
            // "promotions" and "tags" are the first segments of the paths matched by the promotion
            // and tag sub data sources.
            children.add("brands");
            children.add("categories");
            children.add("countries");
            children.add("currencies");
            children.add("products");
            children.add("tags");
            children.add("promotions");
            ds.getCache().setChildren(path, children);
        }
        // The wishlist entry is added only for a connected user, named "wishlist" followed by
        // the uuid, for example uuid "ab12" gives "wishlistab12". It is added on each call, so
        // the cached list keeps only the fixed names.
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            // Adding to a copy leaves unchanged the list instance that was just cached or read
            // from the cache.
            children = new ArrayList<String>(children);
            children.add("wishlist" + userInfos.getUuid());
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType,
                                     ExternalQuery query) throws RepositoryException, JSONException {
        // No node type is queried through the root, so the result is always null.
        return null;
    }
}
