// Stand-in for the host CMS API: output-cache flushing; the stand-in records the flushed paths.
package org.jahia.services.cache;

import java.util.ArrayList;
import java.util.List;

public class CacheHelper {

    private static final List<String> FLUSHED_PATHS = new ArrayList<String>();

    public static void flushOutputCachesForPath(String path, boolean flushSubtree) {
        synchronized (FLUSHED_PATHS) {
            FLUSHED_PATHS.add(flushSubtree ? path + "/*" : path);
        }
    }

    public static List<String> getFlushedPaths() {
        synchronized (FLUSHED_PATHS) {
            return new ArrayList<String>(FLUSHED_PATHS);
        }
    }

    public static void clearFlushedPaths() {
        synchronized (FLUSHED_PATHS) {
            FLUSHED_PATHS.clear();
        }
    }
}
