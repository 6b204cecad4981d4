/*
 * Varies cached fragments by the tracking value returned for the current render context, for
 * components whose cache.perStoreTracking property is "true". The marker emitted by getValue is
 * replaced on each request by that tracking value.
 */
package com.jalsarex.jahia.cache;

import com.jalsarex.jahia.util.CFFunctions;

import java.util.Properties;

import javax.jcr.RepositoryException;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingCacheKeyPartGenerator implements CacheKeyPartGenerator {

    protected static final Logger logger = LoggerFactory.getLogger(TrackingCacheKeyPartGenerator.class);

    private static final String PLACEHOLDER = "store.jahia.cache.tracking";

    @Override
    public String getKey() {
        return "__cf_cache_key_part_tracking";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        return "true".equals(properties.get("cache.perStoreTracking")) ? PLACEHOLDER : "";
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        if (PLACEHOLDER.equals(keyPart)) {
            String tracking = null;
            try {
                tracking = CFFunctions.getTracking(renderContext);
            } catch (RepositoryException ex) {
                logger.warn("error while generating cache key for " + keyPart, ex);
            }
            if (tracking != null) {
                return tracking;
            }
            else {
                // A null tracking value and a failed lookup share one "notSet" cache part rather
                // than an empty string.
                return "notSet";
            }
        }
        return "";
    }
}
