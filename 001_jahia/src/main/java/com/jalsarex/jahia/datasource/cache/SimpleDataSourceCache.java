package com.jalsarex.jahia.datasource.cache;

import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements a cache by path for an ExternalDataSource.
 * The cache stores ExternalDataProperties object according his path without preserving the order.
 * In order to manage the children of a nodes, the system stores the list of children of each node in another map.
 * This system is not very intelligent but it's working for now.
 */
public class SimpleDataSourceCache implements DataSourceCache {

  /**
   * Each map is guarded by its own monitor and the two are never locked together, so an entry and
   * its children list change independently.
   */
  private final Map<String,ExternalDataProperties> cacheByPath = new HashMap<String, ExternalDataProperties>();
  private final Map<String, List<String>> childrenCacheByPath = new HashMap<String, List<String>>();

  @Override
  public List<String> getChildrenByPath(String path) {
    // Null or blank paths never reach the map and read as a miss.
    if (StringUtils.isNotBlank(path)) {
      List<String> content;
      synchronized (childrenCacheByPath) {
        content = childrenCacheByPath.get(path);
      }
      return content;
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
    synchronized (childrenCacheByPath) {
      childrenCacheByPath.put(path, children);
    }
  }

  @Override
  public void setChildren(PathMatcher path, List<String> children) {
    if (path != null) {
      setChildren(path.getSource(), children);
    }
  }

  @Override
  public ExternalDataProperties getByPath(String path) {
    if (StringUtils.isNotBlank(path)) {
      ExternalDataProperties content;
      synchronized (cacheByPath) {
        content = cacheByPath.get(path);
      }
      return content;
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
      synchronized (cacheByPath) {
        cacheByPath.put(path, value);
      }
    }
  }

  @Override
  public ExternalDataProperties removeByPath(String path, boolean removeChildren) {
    if (StringUtils.isNotBlank(path)) {
      // Nothing is removed unless the node itself is cached, even if a children list exists for
      // the path.
      ExternalDataProperties content = getByPath(path);
      if (content != null) {
        remove(content, removeChildren);
        return content;
      }
    }
    return null;
  }

  @Override
  public void remove(ExternalDataProperties externalData, boolean removeChildren) {
    if (externalData != null) {
      String path = externalData.getPath();

      synchronized (cacheByPath) {
        cacheByPath.remove(path);

        if (removeChildren) {
          Iterator<String> ite = cacheByPath.keySet().iterator();
          while (ite.hasNext()) {
            // Descendants are the paths below path + "/", so removing "/users/a" keeps
            // "/users/ab".
            if (ite.next().startsWith(path + "/")) {
              ite.remove();
            }
          }
        }
      }

      synchronized (childrenCacheByPath) {
        // The node's own children list is dropped even when removeChildren is false.
        childrenCacheByPath.remove(path);

        if (removeChildren) {
          Iterator<String> ite = childrenCacheByPath.keySet().iterator();
          while (ite.hasNext()) {
            String p = ite.next();
            // Only the children lists of descendants are purged, not those of siblings that
            // share the path as a string prefix.
            if (p.startsWith(path + "/")) {
              ite.remove();
            }
          }
        }
      }

    }
  }

  @Override
  public void removeAll() {
    synchronized (cacheByPath) {
      cacheByPath.clear();
    }
    synchronized (childrenCacheByPath) {
      childrenCacheByPath.clear();
    }
  }

}
