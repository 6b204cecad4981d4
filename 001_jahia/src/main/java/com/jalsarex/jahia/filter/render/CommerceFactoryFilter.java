/*
 * Base class for the commerce render filters. It adds a condition so that a subclass runs only
 * when the rendered site exists and has the "commerce-factory" module installed, either directly
 * or through its dependencies.
 */
package com.jalsarex.jahia.filter.render;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.AbstractFilter;

public class CommerceFactoryFilter extends AbstractFilter {
    public CommerceFactoryFilter() {
        addCondition(new ExecutionCondition() {
            @Override
            public boolean matches(RenderContext renderContext, Resource resource) {
                return renderContext.getSite() != null && renderContext.getSite().getInstalledModulesWithAllDependencies().contains("commerce-factory");
            }
        });
    }
}
