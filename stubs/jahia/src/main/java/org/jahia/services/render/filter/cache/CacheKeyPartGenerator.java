// Stand-in for the host CMS API: contributes one part to output-cache keys.
package org.jahia.services.render.filter.cache;

import java.util.Properties;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;

public interface CacheKeyPartGenerator {

    String getKey();

    String getValue(Resource resource, RenderContext renderContext, Properties properties);

    String replacePlaceholders(RenderContext renderContext, String keyPart);
}
