/*
 * Copies a SKU resource node in the constructor: the name in the render context's main language,
 * plus its xtype, url and smallPicture properties.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalNodeImpl;
import org.jahia.services.render.RenderContext;

public class SkuResourceInfos implements Serializable {
    private String name;
    private String xtype;
    private String url;
    private String smallPicture;


    public SkuResourceInfos(ExternalNodeImpl node, RenderContext renderContext) throws RepositoryException {
        // Takes the first name value from that language's i18n properties. The language must have
        // an entry holding a name, otherwise the constructor fails.
        name = node.getData().getI18nProperties().get(renderContext.getMainResourceLocale().getLanguage()).get("name")[0];
        xtype = node.getProperty("xtype").getString();
        url = node.getProperty("url").getString();
        smallPicture = node.getProperty("smallPicture").getString();
    }

    public String getName() {
        return name;
    }

    public String getXtype() {
        return xtype;
    }

    public String getUrl() {
        return url;
    }

    public String getSmallPicture() {
        return smallPicture;
    }
}
