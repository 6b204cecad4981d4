/*
 * Keeps external data properties and each node's list of child names in two Ehcache caches, found
 * through the provider's cache manager and named from CACHE_NAME plus the store code. Both setters
 * must be called before init, and init must run before any other method, since every read, write
 * and removal uses the two cache fields it assigns. Values are wrapped in Element objects keyed by
 * path and unwrapped with a cast on read. Removal with children walks the cached child names
 * recursively, building each child path as the parent path, "/" and the name.
 */
package com.jalsarex.jahia.datasource.cache;

import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.cache.ehcache.EhCacheProvider;

/**
 * This class implements a cache system with Ehcache for an ExternalDataSource.
 * The cache stores ExternalDataProperties object according his path in an Ehcache cache.
 * In order to manage the children of a nodes, the system stores the list of children of each node in another cache.
 * This system is not very intelligent but it's working for now.
 */
public class StoreDataSourceCache implements DataSourceCache {

    /**
     * Prefix of both cache names: a store code of "fr" gives "store_cache_fr" for node properties
     * and "store_cache_fr_children" for child lists.
     */
    public static final String CACHE_NAME = "store_cache_";

    private Cache cacheByPath;
    private Cache childrenCacheByPath;

    private String storeCode;

    private EhCacheProvider ehCacheProvider;

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public void setEhCacheProvider(EhCacheProvider ehCacheProvider) {
        this.ehCacheProvider = ehCacheProvider;
    }

    /**
     * Requires storeCode and ehCacheProvider to be set; an existing cache with the derived name is
     * reused and flushed rather than replaced.
     */
    public void init() {
        CacheManager cacheManager = ehCacheProvider.getCacheManager();

        String cacheName = CACHE_NAME + storeCode;
        cacheByPath = cacheManager.getCache(cacheName);
        if (cacheByPath == null) {
            // Ehcache's addCache(String) creates the cache from the manager's default
            // configuration and returns nothing, so the cache is fetched again by name.
            cacheManager.addCache(cacheName);
            cacheByPath = cacheManager.getCache(cacheName);
        } else {
            cacheByPath.flush();
        }

        String childrenCacheByPathName = CACHE_NAME + storeCode + "_children";
        childrenCacheByPath = cacheManager.getCache(childrenCacheByPathName);
        if (childrenCacheByPath == null) {
            cacheManager.addCache(childrenCacheByPathName);
            childrenCacheByPath = cacheManager.getCache(childrenCacheByPathName);
        } else {
            childrenCacheByPath.flush();
        }
    }

    @Override
    public List<String> getChildrenByPath(String path) {
        Element element = childrenCacheByPath.get(path);
        if (element != null) {
            // The value is the list stored by setChildren under this path.
            return (List<String>) element.getObjectValue();
        }
        return null;
    }

    @Override
    public List<String> getChildrenByPath(PathMatcher path) {
        if (path != null) {
            return getChildrenByPath(path.getSource());
        }
        return null;
    }

    @Override
    public void setChildren(String path, List<String> children) {
        // Stores the list as given under the path, replacing any earlier list for that path.
        childrenCacheByPath.put(new Element(path, children));
    }

    @Override
    public void setChildren(PathMatcher path, List<String> children) {
        if (path != null) {
            setChildren(path.getSource(), children);
        }
    }

    @Override
    public ExternalDataProperties getByPath(String path) {
        Element element = cacheByPath.get(path);
        if (element != null) {
            return (ExternalDataProperties) element.getObjectValue();
        }
        return null;
    }

    @Override
    public ExternalDataProperties getByPath(PathMatcher path) {
        if (path != null) {
            return getByPath(path.getSource());
        }
        return null;
    }

    @Override
    public void set(ExternalDataProperties value) {
        if (value != null) {
            String path = value.getPath();
            // Keyed by the value's own path, so getByPath with that path finds it.
            cacheByPath.put(new Element(path, value));
        }
    }

    @Override
    public ExternalDataProperties removeByPath(String path, boolean removeChildren) {
        // A blank path, or a path whose properties are not cached, returns null and removes
        // nothing.
        if (StringUtils.isNotBlank(path)) {
            Element element = cacheByPath.get(path);
            if (element != null) {
                ExternalDataProperties externalData = (ExternalDataProperties) element.getObjectValue();
                remove(externalData, removeChildren);
                return externalData;
            }
        }
        return null;
    }

    @Override
    public void remove(ExternalDataProperties externalData, boolean removeChildren) {
        if (externalData != null) {
            String path = externalData.getPath();
            // The node's own entry goes first; its child list is still needed below to find
            // descendants, so it is removed last.
            cacheByPath.remove(path);
            if (removeChildren) {
                List<String> children = getChildrenByPath(path);
                if (children != null) {
                    for (String child : children) {
                        // Example: removing "/users/a" with children ["billingAddress"] calls
                        // removeByPath("/users/a/billingAddress", true), which in turn clears that
                        // node's own descendants, but only when the child's properties are cached.
                        removeByPath(path + "/" + child, true);
                    }
                }
            }
            childrenCacheByPath.remove(path);
        }
    }

    @Override
    public void removeAll() {
        // Empties both caches; they stay registered with the cache manager.
        cacheByPath.removeAll();
        childrenCacheByPath.removeAll();
    }
}
