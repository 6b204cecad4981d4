/*
 * Exposes a signed-in user's store wish lists as external content nodes under paths like
 * /wishlist{userUuid}/{wishlistUuid}/ideas/{ideaUuid}. A lookup checks the data source cache
 * first. On a miss it fetches the whole wish-list list from the store client and flattens it into
 * the cache, then answers from the cache. The private store helpers walk the JSON tree top-down,
 * caching each node and its child names, and record the list and wish-list uuids in
 * CFRequestContext so that getWishListWrapper can reuse them within the same request.
 */
package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.exception.AddWishListException;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.model.Wishlist;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class WishListExternalSubDataSource extends AbstractStoreSubDataSource {

    /**
     * The user uuid follows "/wishlist" directly with no slash, so the root for user "abc" is
     * "/wishlistabc". Every deeper pattern adds a wish-list uuid and then, optionally, one of four
     * section names and an entry uuid.
     */
    private static final Pattern WISHLIST_LIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)$");
    private static final Pattern WISHLIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)$");

    private static final Pattern WISHIDEA_LIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/ideas$");
    private static final Pattern WISHIDEA_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/ideas/([a-zA-Z0-9-]+)$");

    private static final Pattern WISHBRAND_LIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/brands$");
    private static final Pattern WISHBRAND_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/brands/([a-zA-Z0-9-]+)$");

    private static final Pattern WISHCATEGORY_LIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/categories$");
    private static final Pattern WISHCATEGORY_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/categories/([a-zA-Z0-9-]+)$");

    private static final Pattern WISHITEM_LIST_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/items$");
    private static final Pattern WISHITEM_PATTERN = Pattern.compile("^/wishlist([A-Za-z0-9-]+)/([a-zA-Z0-9-]+)/items/([a-zA-Z0-9-]+)$");

    /**
     * The ten node types pair one list type and one entry type per level, matching the ten path
     * patterns below.
     */
    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] {"store:wishlistList", "store:wishlist",
                "store:wishIdeaList", "store:wishIdea",
                "store:wishBrandList", "store:wishBrand",
                "store:wishCategoryList", "store:wishCategory",
                "store:wishItemList", "store:wishItem"};
    }

    /**
     * Accepts a path matching any of the ten shapes, whoever the user is; the user check only
     * happens when data or children are looked up.
     */
    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(WISHLIST_LIST_PATTERN)
                || path.isMatches(WISHLIST_PATTERN)
                || path.isMatches(WISHIDEA_LIST_PATTERN)
                || path.isMatches(WISHIDEA_PATTERN)
                || path.isMatches(WISHBRAND_LIST_PATTERN)
                || path.isMatches(WISHBRAND_PATTERN)
                || path.isMatches(WISHCATEGORY_LIST_PATTERN)
                || path.isMatches(WISHCATEGORY_PATTERN)
                || path.isMatches(WISHITEM_LIST_PATTERN)
                || path.isMatches(WISHITEM_PATTERN);
    }

    /**
     * Section list nodes (ideas, brands, categories, items) are built on demand as property-less
     * nodes and cached. The root and every entry node instead trigger a full reload from the
     * server, after which the answer is read back from the cache.
     */
    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path,
                                                                  boolean useCache) throws JSONException {
        // When useCache is false the cache is skipped for this read, but the result is still
        // written into it below.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if(externalData == null) {
            // With nobody signed in this is null, so every equals check fails and the method
            // returns null.
            String userUuid = getUserUuid();
            // Each branch also requires path.first() to equal the signed-in user's uuid, so one
            // user cannot read another user's wish-list nodes through this source.
            if(path.isMatches(WISHLIST_LIST_PATTERN) && path.first().equals(userUuid)) {
                // The reload returns the root's data directly, so no extra cache read is needed
                // for this case.
                AbstractExternalSubDataSource.SystemNameAndData wishList = loadServerAndStoreWishList(ds, client);
                externalData = wishList != null ? wishList.getData() : null;
            }
            else if(path.isMatches(WISHIDEA_LIST_PATTERN) && path.first().equals(userUuid)) {
                externalData = createExternalData(ds, "store:wishIdeaList", path);
                ds.getCache().set(externalData);
            }
            else if(path.isMatches(WISHBRAND_LIST_PATTERN) && path.first().equals(userUuid)) {
                externalData = createExternalData(ds, "store:wishBrandList", path);
                ds.getCache().set(externalData);
            }
            else if(path.isMatches(WISHCATEGORY_LIST_PATTERN) && path.first().equals(userUuid)) {
                externalData = createExternalData(ds, "store:wishCategoryList", path);
                ds.getCache().set(externalData);
            }
            else if(path.isMatches(WISHITEM_LIST_PATTERN) && path.first().equals(userUuid)) {
                externalData = createExternalData(ds, "store:wishItemList", path);
                ds.getCache().set(externalData);
            }
            else if(path.isMatches(WISHLIST_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHIDEA_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHBRAND_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHCATEGORY_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHITEM_PATTERN) && path.first().equals(userUuid)) {
                // The reload caches every node in the tree, so any entry that the server returned
                // can then be found by path; an unknown uuid yields null.
                loadServerAndStoreWishList(ds, client);
                externalData = ds.getCache().getByPath(path);
            }
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if(children == null) {
            String userUuid = getUserUuid();
            if(path.isMatches(WISHLIST_LIST_PATTERN) && path.first().equals(userUuid)) {
                AbstractExternalSubDataSource.SystemNameAndData wishList = loadServerAndStoreWishList(ds, client);
                children = wishList != null ? wishList.getChildren() : null;
            }
            else if(path.isMatches(WISHLIST_PATTERN) && path.first().equals(userUuid)) {
                // A single wish list always exposes these four section names, whatever the server
                // returned for it.
                children = new ArrayList<String>();
                children.add("ideas");
                children.add("brands");
                children.add("categories");
                children.add("items");
                // Caching this list replaces the children list stored during the reload for this
                // path, so later cached reads return this order.
                ds.getCache().setChildren(path, children);
            }
            else if(path.isMatches(WISHIDEA_LIST_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHIDEA_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHBRAND_LIST_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHBRAND_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHCATEGORY_LIST_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHCATEGORY_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHITEM_LIST_PATTERN) && path.first().equals(userUuid) ||
                    path.isMatches(WISHITEM_PATTERN) && path.first().equals(userUuid)) {
                // Section lists and entries get their children from the reload. Entries always
                // have an empty list, and a section the server omitted has no cached list, so the
                // result is null.
                loadServerAndStoreWishList(ds, client);
                children = ds.getCache().getChildrenByPath(path);
            }
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        // Queries are not answered by this source; it always returns null.
        return null;
    }

    /**
     * Returns the current user's list uuid and wish-list uuid, loading or creating them only when
     * the request context lacks them. The reload fills the list uuid as a side effect of
     * storeWishlistListIntoCache, so the context is read again after it.
     */
    public Wishlist getWishListWrapper(StoreDataSource ds, StoreClient client) throws JSONException, AddWishListException {
        String wishListListUuid = CFRequestContext.getWishListListUuid();
        if(wishListListUuid == null) {
            loadServerAndStoreWishList(ds, client);
            wishListListUuid = CFRequestContext.getWishListListUuid();
        }
        // After a reload this holds the uuid of the last wish list in the server's array, because
        // each one stored overwrites the previous value.
        String wishListUuid = CFRequestContext.getWishListUuid();
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        // When the user has no wish list yet, one is created through the client and remembered for
        // the rest of the request.
        if(wishListUuid == null) {
            wishListUuid = WishListClient.createWishList(client, wishListListUuid, userInfos);
            CFRequestContext.setWishListUuid(wishListUuid);
        }

        return new Wishlist(wishListListUuid, wishListUuid);
    }

    /**
     * Flushes output cache for the user's root path, e.g. "/wishlistabc". Nothing happens when
     * nobody is signed in.
     */
    public void flushWishListList(StoreDataSource ds) throws JSONException {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if(userInfos != null) {
            flushOutputCache(ds, "/wishlist" + userInfos.getUuid(), true);
        }
    }

    private String getUserUuid() {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        return userInfos != null ? userInfos.getUuid() : null;
    }

    /**
     * Returns null when nobody is signed in or when the client returns no JSON. The list uuid
     * already in the request context, possibly null, is passed to the client with the user.
     */
    private AbstractExternalSubDataSource.SystemNameAndData loadServerAndStoreWishList(StoreDataSource ds, StoreClient client) throws JSONException {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if(userInfos != null) {
            JsonSource json = WishListClient.getWishlistList(client, userInfos, CFRequestContext.getWishListListUuid());
            if (json != null) {
                return storeWishlistListIntoCache(ds, json, userInfos);
            }
        }
        return null;
    }

    /**
     * Builds the root node from the owner fields and timestamps, then recurses into each wish
     * list. The child names are the wish-list uuids, which are also the next path segment.
     */
    private AbstractExternalSubDataSource.SystemNameAndData storeWishlistListIntoCache(StoreDataSource ds, JsonSource json, UserInfos userInfos) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = "/wishlist" + userInfos.getUuid();
        ExternalDataProperties externalData = createExternalData(ds, "store:wishlistList", path);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("email", json.get("owner", "email").getString());
        externalData.setProperty("name", json.get("owner", "name").getString());
        externalData.setProperty("dayOfBirth", json.get("owner", "dayOfBirth").getString());
        externalData.setProperty("monthOfBirth", json.get("owner", "monthOfBirth").getString());
        externalData.setProperty("description", json.get("owner", "description").getString());
        externalData.setProperty("jcr:created", json.get("dateCreated").getCalendar());
        externalData.setProperty("jcr:lastModified", json.get("lastUpdated").getCalendar());

        List<String> children = new ArrayList<String>();
        // A null "wishlists" value leaves the root with an empty children list rather than no
        // list.
        if(json.get("wishlists").isNotNull()) {
            JsonSource wishlists = json.get("wishlists");
            for (int i=0; i<wishlists.size(); i++) {
                children.add(storeWishlistIntoCache(ds, wishlists.get(i), path));
            }
        }
        // Recorded here, after the wish lists are stored, so a JSON error in any wish list leaves
        // the context and the root cache entry untouched.
        CFRequestContext.setWishListListUuid(uuid);
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);
        // The system name is the root path without its leading slash, e.g. "wishlistabc" for path
        // "/wishlistabc".
        return new AbstractExternalSubDataSource.SystemNameAndData("wishlist" + userInfos.getUuid(), externalData, children);
    }

    /**
     * Caches one wish list with its properties, then lets each section helper cache its own
     * entries. Returns the uuid for the parent's children list.
     */
    private String storeWishlistIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = parentPath + "/" + uuid;
        ExternalDataProperties externalData = createExternalData(ds, "store:wishlist", path);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("name", json.get("name").getString());
        externalData.setProperty("visibility", json.get("visibility").getString());
        externalData.setProperty("default", json.get("default").getString());
        externalData.setProperty("token", json.get("token").getString());
        externalData.setProperty("jcr:created", json.get("dateCreated").getCalendar());
        externalData.setProperty("jcr:lastModified", json.get("lastUpdated").getCalendar());

        List<String> children = new ArrayList<String>();
        // Each helper returns its fixed section name even when its JSON is null, so the children
        // list here always has four names, in the order ideas, items, categories, brands.
        children.add(storeWishIdeaListIntoCache(ds, json.get("ideas"), path));
        children.add(storeWishItemListIntoCache(ds, json.get("items"), path));
        children.add(storeWishCategoryListIntoCache(ds, json.get("categories"), path));
        children.add(storeWishBrandListIntoCache(ds, json.get("brands"), path));

        // Overwritten for each wish list, so after a full load the context points at the last one
        // in the array.
        CFRequestContext.setWishListUuid(uuid);
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);

        return uuid;
    }

    /**
     * No node is created for the section itself; only its children list is cached. The ideas node
     * is built later in getExternalDataPropertiesByPath.
     */
    private String storeWishIdeaListIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        // With null JSON no children list is cached for "/ideas", so a later child lookup finds
        // nothing there. An empty array instead caches an empty list.
        if(json != null) {
            String path = parentPath + "/ideas";
            List<String> children = new ArrayList<String>();
            for (int i=0; i<json.size(); i++) {
                children.add(storeWishIdeaIntoCache(ds, json.get(i), path));
            }
            ds.getCache().setChildren(path, children);
        }
        return "ideas";
    }

    /**
     * Ideas carry only uuid and name.
     */
    private String storeWishIdeaIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = parentPath + "/" + uuid;
        ExternalDataProperties externalData = createExternalData(ds, "store:wishIdea", parentPath + "/" + uuid);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("name", json.get("name").getString());

        ds.getCache().set(externalData);
        // An empty children list is cached for each leaf so that a cached child lookup returns an
        // empty list instead of null and does not trigger a reload.
        ds.getCache().setChildren(path, new ArrayList<String>());

        return uuid;
    }

    /**
     * Same shape as the ideas section, for items under "/items".
     */
    private String storeWishItemListIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        if(json != null) {
            String path = parentPath + "/items";
            List<String> children = new ArrayList<String>();
            for (int i=0; i<json.size(); i++) {
                children.add(storeWishItemIntoCache(ds, json.get(i), path));
            }
            ds.getCache().setChildren(path, children);
        }
        return "items";
    }

    /**
     * The product and sku are stored as path strings pointing into the product tree, not as
     * references. For product "p1" and sku "s1" they become "/products/p1" and
     * "/products/p1/skus/s1".
     */
    private String storeWishItemIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        String productId = json.get("product").getString();
        String uuid = json.get("uuid").getString();
        String path = parentPath + "/" + uuid;
        ExternalDataProperties externalData = createExternalData(ds, "store:wishItem", path);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("name", json.get("name").getString());
        externalData.setProperty("product", "/products/" + productId);
        externalData.setProperty("sku", "/products/" + productId + "/skus/" + json.get("sku").getString());

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return uuid;
    }

    /**
     * Same shape as the ideas section, for categories under "/categories".
     */
    private String storeWishCategoryListIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        if(json != null) {
            String path = parentPath + "/categories";
            List<String> children = new ArrayList<String>();
            for (int i=0; i<json.size(); i++) {
                children.add(storeWishCategoryIntoCache(ds, json.get(i), path));
            }
            ds.getCache().setChildren(path, children);
        }
        return "categories";
    }

    private String storeWishCategoryIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = parentPath + "/" + uuid;
        ExternalDataProperties externalData = createExternalData(ds, "store:wishCategory", path);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("name", json.get("name").getString());
        // The category id from the JSON is resolved through the data source and stored as a
        // reference property rather than as a plain id string.
        externalData.addRefProperty("category", ds.getCategoryById(json.get("category").getString()));

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return uuid;
    }

    /**
     * Same shape as the ideas section, for brands under "/brands".
     */
    private String storeWishBrandListIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        if(json != null) {
            String path = parentPath + "/brands";
            List<String> children = new ArrayList<String>();
            for (int i=0; i<json.size(); i++) {
                children.add(storeWishBrandIntoCache(ds, json.get(i), path));
            }
            ds.getCache().setChildren(path, children);
        }
        return "brands";
    }

    private String storeWishBrandIntoCache(StoreDataSource ds, JsonSource json, String parentPath) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = parentPath + "/" + uuid;
        ExternalDataProperties externalData = createExternalData(ds, "store:wishBrand", path);
        externalData.setProperty("uuid", uuid);
        externalData.setProperty("name", json.get("name").getString());
        // The brand id is resolved through the data source and stored as a reference, as for
        // categories.
        externalData.addRefProperty("brand", ds.getBrandById(json.get("brand").getString()));

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return uuid;
    }
}
