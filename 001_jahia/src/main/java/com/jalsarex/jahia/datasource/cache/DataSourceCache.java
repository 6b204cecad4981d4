package com.jalsarex.jahia.datasource.cache;

import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.List;

/**
 * This interface defines a cache by path for an ExternalDataSource.
 * The cache stores ExternalDataProperties object according his path without preserving the order.
 * In order to manage the children of a nodes, the system stores the list of children of each node in another map.
 * This system is not very intelligent but it's working for now.
 */
public interface DataSourceCache {
  /**
   * The PathMatcher overloads look up by the matcher's source path, so both forms of a path share
   * one entry.
   */
  List<String> getChildrenByPath(String path);
  List<String> getChildrenByPath(PathMatcher path);
  void setChildren(String path, List<String> children);
  void setChildren(PathMatcher path, List<String> children);

  ExternalDataProperties getByPath(String path);
  ExternalDataProperties getByPath(PathMatcher path);
  void set(ExternalDataProperties value);

  /**
   * Returns the removed entry, or null when nothing is cached under the path; removeChildren also
   * drops cached descendant data.
   */
  ExternalDataProperties removeByPath(String path, boolean removeChildren);
  void remove(ExternalDataProperties externalData, boolean removeChildren);

  void removeAll();
}
