// Stand-in for the host CMS API: gives the host's Ehcache CacheManager (in memory).
package org.jahia.services.cache.ehcache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

public class EhCacheProvider {

    private CacheManager cacheManager;

    public synchronized CacheManager getCacheManager() {
        if (cacheManager == null) {
            Configuration configuration = new Configuration().name("host-ehcache-" + System.identityHashCode(this))
                    .updateCheck(false).defaultCache(new CacheConfiguration().maxEntriesLocalHeap(10000));
            cacheManager = CacheManager.newInstance(configuration);
        }
        return cacheManager;
    }

    public synchronized void shutdown() {
        if (cacheManager != null) {
            cacheManager.shutdown();
            cacheManager = null;
        }
    }
}
