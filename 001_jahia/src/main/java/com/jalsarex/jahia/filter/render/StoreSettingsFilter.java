/*
 * Stops rendering when the site has no store client. In live mode it returns empty output. In edit
 * mode it shows a "[Store settings not set]" placeholder, except in studio mode, where jmix:list
 * nodes are hidden and other nodes render. With a client, it continues the chain.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.factory.StoreProviderFactory;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;

public class StoreSettingsFilter extends CommerceFactoryFilter {

    private StoreProviderFactory storeProviderFactory;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
        if (client == null) {

            if (renderContext.isEditMode()) {
                // Studio is checked only inside the edit-mode branch, so that test decides between
                // the two outcomes below and the placeholder.
                if (renderContext.getMode().equals("studio")) {
                    if (resource.getNode().isNodeType("jmix:list")) {
                        return "";
                    } else {
                        return null;
                    }

                } else {
                    return "[Store settings not set]";
                }
            } else {

                // Outside edit mode the content is blanked, with no placeholder shown.
                return "";
            }
        }

        return super.prepare(renderContext, resource, chain);
    }

    public void setStoreProviderFactory(StoreProviderFactory storeProviderFactory) {
        this.storeProviderFactory = storeProviderFactory;
    }

}
