/*
 * Exposes promotions from the store service as content nodes under "/promotions": one container
 * node and one node per promotion, named by its id. Each lookup reads the data source cache first
 * when useCache is set, and on a miss builds the node and writes it back. Promotion JSON from
 * PromotionClient, whether fetched by id, as a full listing or through a parsed query, goes
 * through storePromotionIntoCache. That method maps the fields onto node properties and caches the
 * node with an empty child list. As a result, listing children or running a query also fills the
 * cache entries for single promotions.
 */
package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.PromotionClient;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.PromotionSearchModel;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class PromotionExternalSubDataSource extends AbstractStoreSubDataSource {

    /**
     * Matches only the exact container path, so "/promotions/" or "/promotions/42" do not match.
     */
    private static final Pattern PROMOTIONS_PATTERN = Pattern.compile("^/promotions$");
    /**
     * Exactly one segment must follow "/promotions/": "/promotions/42" matches, "/promotions/42/x"
     * does not.
     */
    private static final Pattern PROMOTION_PATTERN = Pattern.compile("^/promotions/([^/]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{
                "store:promotions",
                "store:promotion"
        };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(PROMOTIONS_PATTERN)
                || path.isMatches(PROMOTION_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds,
                                                                  StoreClient client,
                                                                  PathMatcher path,
                                                                  boolean useCache) throws JSONException {

        // With useCache false, the cache is not read, but the entry is still overwritten below
        // with freshly built data.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null)
        {
            if (path.isMatches(PROMOTIONS_PATTERN)) {
                externalData = createExternalData(ds,"store:promotions", path);
            }
            else if (path.isMatches(PROMOTION_PATTERN))
            {
                // The last path segment is used as the promotion id, so "/promotions/42" asks the
                // client for id "42".
                externalData = getPromotionById(ds,client, path.last());
            }
            // update cache
            ds.getCache().set(externalData);
        }
        return externalData;
     }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {

        // A child list is built only for the container path; a single promotion path with no
        // cached list returns null.
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null) {
            if (path.isMatches(PROMOTIONS_PATTERN)) {
                children = new ArrayList<String>();
                // The search model is freshly constructed and never parsed from a query. Each
                // returned promotion is cached on its own, so a later lookup of "/promotions/<id>"
                // can be served from the cache.
                JsonSource json = PromotionClient.getPromotions(client, new PromotionSearchModel());
                if (json != null)
                {
                    for (int i = 0 ; i < json.size() ;i++)
                    {
                        AbstractExternalSubDataSource.SystemNameAndData promotion = storePromotionIntoCache(ds, json.get(i));
                        children.add(promotion.getName());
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

        // Only the single promotion type is handled here; any other node type gets null.
        if ( "store:promotion".equals(nodeType))
        {
            List<String> result = null;
            PromotionSearchModel search = new PromotionSearchModel();
            // The parsed model is sent to the client, and each result is then checked again with
            // isMatchPath against the mount point before its path is kept.
            search.parse(query);
            JsonSource json = PromotionClient.getPromotions(client, search);
            // A null response gives a null result rather than an empty list.
            if (json != null)
            {
                result = new ArrayList<String>();
                for (int i = 0 ; i < json.size() ;i++)
                {
                    AbstractExternalSubDataSource.SystemNameAndData promotion = storePromotionIntoCache(ds, json.get(i));
                    if (search.isMatchPath(ds.getMountPoint(),promotion.getData().getPath())) {
                        result.add(promotion.getPath());
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Fetches a promotion by id and returns its cached node data, or null when the client returns
     * null.
     */
    public ExternalDataProperties getPromotionById(StoreDataSource ds, StoreClient client, String promotionId) throws JSONException {

        JsonSource json = PromotionClient.getPromotionById(client, promotionId);
        if (json != null)
        {
            return storePromotionIntoCache(ds, json).getData();
        }
        return null;
    }

    private AbstractExternalSubDataSource.SystemNameAndData storePromotionIntoCache(StoreDataSource ds,JsonSource json) throws JSONException
    {
        // The JSON "id" becomes both the node name and the path segment, so id "42" gives
        // "/promotions/42".
        String id = json.get("id").getString();
        String path = "/promotions/" + id;
        ExternalDataProperties externalData = createExternalData(ds,"store:promotion", path);
        externalData.setProperty("store:id",id);
        externalData.setProperty("store:code",json.get("code").getString());
        externalData.setProperty("store:active",json.get("active").getBoolean());
        externalData.setProperty("store:startDate",json.get("startDate").getCalendar());
        externalData.setProperty("store:endDate",json.get("endDate").getCalendar());
        externalData.setProperty("store:description",json.get("description").getString());
        // As their arguments read, jcr:title and store:name are both filled from the JSON "name"
        // field.
        I18n[] i18nProperties = new I18n[]{
                new I18n<>("jcr:title","name"),
                new I18n<>("store:name","name"),
                new I18n<>("store:pastille","pastille"),
        };
        setI18nProperties(ds, externalData, json, i18nProperties);
        ds.getCache().set(externalData);
        // A promotion has no children, so an empty list is cached with it and child lookups on its
        // path can hit the cache.
        List<String> children = new ArrayList<String>();
        ds.getCache().setChildren(path,children);
        return new AbstractExternalSubDataSource.SystemNameAndData(id,externalData,children);
    }
}
