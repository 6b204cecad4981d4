package com.jalsarex.jahia.datasource.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.query.qom.Ordering;

import org.jahia.modules.external.ExternalQuery;

/**
 * This class implements a cache for an ExternalDataSource.
 * The cache stores list of path according an ExternalQuery object.
 */
public class SimpleQueryCache implements QueryCache {

  private Map<String,List<String>> cacheByKey = new HashMap<String, List<String>>();

  @Override
  public List<String> get(ExternalQuery query) {
    if (query != null) {
      String key = buildKey(query);
      synchronized (cacheByKey) {
        return cacheByKey.get(key);
      }
    }
    return null;
  }

  @Override
  public void set(ExternalQuery query, List<String> value) {
    // Null lists are never stored, so a null from get always means a miss.
    if (query != null && value != null) {
      String key = buildKey(query);
      synchronized (cacheByKey) {
        cacheByKey.put(key, value);
      }
    }
  }

  /**
   * The key is the source text with the limit and offset, then '_' and the constraint text when
   * present, then each ordering's text appended with no separator. Queries whose parts print the
   * same share one entry.
   */
  private String buildKey(ExternalQuery query) {
    String key = query.getSource().toString() + '_' + query.getLimit() + '_' + query.getOffset();
    if (query.getConstraint() != null) {
      key += '_' + query.getConstraint().toString();
    }
    if (query.getOrderings() != null) {
      for (Ordering order : query.getOrderings()) {
        key += order.toString();
      }
    }
    return key;
  }
}
