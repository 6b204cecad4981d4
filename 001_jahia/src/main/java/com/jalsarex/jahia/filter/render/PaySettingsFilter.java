/*
 * Stops rendering when the site has no pay client. In live mode it returns empty output. In edit
 * mode it shows a "[Pay settings not set]" placeholder, except in studio mode, where jmix:list
 * nodes are hidden and other nodes render. With a client, it continues the chain.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.factory.PayProviderFactory;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;

public class PaySettingsFilter extends CommerceFactoryFilter {

    private PayProviderFactory payProviderFactory;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        PayClient client = payProviderFactory.getClient(renderContext.getSite().getIdentifier());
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
                    return "[Pay settings not set]";
                }
            } else {

                // Outside edit mode the content is blanked, with no placeholder shown.
                return "";
            }
        }

        return super.prepare(renderContext, resource, chain);
    }

    public void setPayProviderFactory(PayProviderFactory payProviderFactory) {
        this.payProviderFactory = payProviderFactory;
    }

}
