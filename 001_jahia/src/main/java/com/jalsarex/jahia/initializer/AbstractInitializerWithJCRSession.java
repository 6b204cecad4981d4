/*
 * Base for choice list initializers that need the current site and a JCR session to read store
 * content. getSite finds the site from the editing context, and getJCRSessionWrapper opens a
 * current-user session for it. getExternalNode resolves a path under the site's store mount point
 * with that session. Each returns null when its input is missing, so subclasses chain them and
 * check only the last result.
 */
package com.jalsarex.jahia.initializer;

import com.jalsarex.jahia.util.CFFunctions;

import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.jahia.utils.LanguageCodeConverters;

public abstract class AbstractInitializerWithJCRSession
        implements ModuleChoiceListInitializer {

    /* The resource bundle to use */
    protected final static String ECOMMERCE_BUNDLE = "resources.commerce-factory";

    /**
     * Value returned by getKey; null until setKey is called.
     */
    private String key = null;

    /**
     * Must be set before getJCRSessionWrapper is called with a non-null site.
     */
    private JCRSessionFactory sessionFactory;

    /**
     * Uses contextParent when present, else contextNode, and returns the site only if its node
     * types include jnt:virtualsite.
     */
    protected JCRSiteNode getSite(Map<String, Object> context) throws RepositoryException {
        JCRSiteNode site = null;
        JCRNodeWrapper contextNode = (JCRNodeWrapper) context.get("contextParent");
        if(contextNode == null) {
            contextNode = (JCRNodeWrapper) context.get("contextNode");
        }
        if(contextNode != null) {
            site = contextNode.getResolveSite();
        }
        if(site != null && site.getNodeTypes().contains("jnt:virtualsite")) {
            return site;
        }
        return null;
    }

    protected JCRSessionWrapper getJCRSessionWrapper(JCRSiteNode site, Locale locale) throws RepositoryException {
        if(site != null) {
            // A fallback locale, taken from the site's default language, is used only when the
            // site mixes languages.
            Locale fallbackLocale =
                    site.isMixLanguagesActive()
                            ? LanguageCodeConverters.languageCodeToLocale(site.getDefaultLanguage())
                            : null;
            return sessionFactory.getCurrentUserSession(null, locale, fallbackLocale);
        }
        return null;
    }

    protected JCRNodeWrapper getExternalNode(JCRSiteNode site, JCRSessionWrapper jcrSessionWrapper, String relPath) throws RepositoryException {
        if (site != null && jcrSessionWrapper != null) {
            // With a mount point such as /mounts/store and relPath /brands the node read is
            // /mounts/store/brands; no mount point gives null.
            String mountPoint = CFFunctions.getStoreMountPoint(site);
            if(mountPoint != null)
                return jcrSessionWrapper.getNode(mountPoint + relPath);
        }
        return null;
    }


    public void setSessionFactory(JCRSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }
}
