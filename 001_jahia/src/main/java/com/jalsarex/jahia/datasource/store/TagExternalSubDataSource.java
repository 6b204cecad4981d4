/*
 * Exposes store tags as content nodes under "/tags": one container node and one node per tag,
 * named by the tag's name and not by its id. Lookups check the data source cache first when
 * useCache is set and write back what they build. Tag JSON fetched by name, by id, as a listing or
 * through a parsed query goes through storeTagIntoCache, which sets the node properties and caches
 * the node with an empty child list. Listing children or running a query therefore also fills the
 * cache for single tag paths.
 */
package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.TagClient;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.TagQueryParser;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class TagExternalSubDataSource extends AbstractStoreSubDataSource {

    /**
     * Matches only the exact container path "/tags".
     */
    private static final Pattern TAGS_PATTERN = Pattern.compile("^/tags$");
    /**
     * Exactly one segment after "/tags/": "/tags/summer" matches, "/tags/summer/x" does not.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("^/tags/([^/]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{
                "store:tags",
                "store:tag"
        };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(TAGS_PATTERN)
                || path.isMatches(TAG_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds,
                                                                  StoreClient client,
                                                                  PathMatcher path,
                                                                  boolean useCache) throws JSONException {

        // With useCache false, the cache is skipped for reading but still overwritten below.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null)
        {
            if (path.isMatches(TAGS_PATTERN)) {
                externalData = createExternalData(ds, "store:tags", path);
            }
            else if (path.isMatches(TAG_PATTERN))
            {
                // The last segment is taken as the tag name, so "/tags/summer" asks the client for
                // name "summer". If the client returns null, externalData stays null.
                JsonSource json = TagClient.getTagByName(client, path.last());
                if (json!=null) {
                    externalData = storeTagIntoCache(ds, json).getData();
                }
            }
            // update cache
            ds.getCache().set(externalData);
        }
        return externalData;
     }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {

        // Only the container path gets a child list built; a single tag path with nothing cached
        // returns null.
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null) {
            if (path.isMatches(TAGS_PATTERN)) {
                children = new ArrayList<String>();
                // The parser is freshly constructed and never parsed from a query. Each returned
                // tag is cached on its own path as a side effect.
                JsonSource json = TagClient.getTags(client, new TagQueryParser());
                if (json != null)
                {
                    for (int i = 0 ; i < json.size() ;i++)
                    {
                        AbstractExternalSubDataSource.SystemNameAndData data = storeTagIntoCache(ds, json.get(i));
                        children.add(data.getName());
                    }
                }
                // This is reached even when the client returned null, in which case an empty list
                // is cached.
                ds.getCache().setChildren(path, children);
            }
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds,
                                     StoreClient client, String nodeType,
                                     ExternalQuery query) throws RepositoryException, JSONException {

        // Only single tag queries are handled; any other node type gets null.
        if ( "store:tag".equals(nodeType))
        {
            List<String> result = null;
            TagQueryParser search = new TagQueryParser();
            // The parsed query goes to the client, and each result is then kept only if
            // isMatchPath accepts its path under the mount point.
            search.parse(query);
            JsonSource json = TagClient.getTags(client, search);
            if (json != null)
            {
                // A null response gives a null result rather than an empty list.
                result = new ArrayList<String>();
                for (int i = 0 ; i < json.size() ;i++)
                {
                    AbstractExternalSubDataSource.SystemNameAndData tag = storeTagIntoCache(ds, json.get(i));
                    if (search.isMatchPath(ds.getMountPoint(),tag.getData().getPath())) {
                        result.add(tag.getPath());
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Retrieve a Tag by its ID.
     *
     * @param ds     DataSource
     * @param client store client
     * @param tagId  tag's ID
     * @return the tag's external data, or null if not found
     * @throws JSONException JSON parsing exception
     */
    public ExternalDataProperties getTagById(StoreDataSource ds, StoreClient client, String tagId) throws JSONException {

        // The lookup is by id, but the cached node's path is still built from the tag name,
        // "/tags/<name>".
        JsonSource json = TagClient.getTagById(client, tagId);
        if (json != null)
        {
            return storeTagIntoCache(ds, json).getData();
        }
        return null;
    }

    private AbstractExternalSubDataSource.SystemNameAndData storeTagIntoCache(StoreDataSource ds,JsonSource json) throws JSONException
    {
        // The JSON "name" is both the node name and the path segment, so name "summer" gives
        // "/tags/summer". A tag's path therefore changes if its name changes.
        final String name = json.get("name").getString();
        String path = "/tags/" + name;
        ExternalDataProperties externalData = createExternalData(ds,"store:tag", path);
        // The numeric id is stored under the plain property name "id", read as a long.
        externalData.setProperty("id",json.get("id").getLong());
        I18n[] i18nProperties = new I18n[]{
                new I18n<>("name")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);
        ds.getCache().set(externalData);
        // Tags have no children, so an empty list is cached and child lookups on the tag path can
        // hit the cache.
        List<String> children = new ArrayList<String>();
        ds.getCache().setChildren(path,children);
        return new AbstractExternalSubDataSource.SystemNameAndData(name,externalData,children);
    }
}
