package com.jalsarex.jahia.datasource.cache;

import java.util.List;

import org.jahia.modules.external.ExternalQuery;

/**
 * This interface defines a cache for an ExternalDataSource.
 * The cache stores list of path according an ExternalQuery object.
 */
public interface QueryCache {
  /**
   * Returns the cached paths for the query, or null on a miss.
   */
  List<String> get(ExternalQuery query);
  void set(ExternalQuery query, List<String> value);
}
