/*
 * Helpers for settings handlers that link a setting to a content page. initPageModel fills an
 * empty path property on a form model from the settings node, falling back to a page under the
 * site's commerce-parent page. setPage creates the page at the chosen path if it is missing and
 * stores a reference to it on the settings node. Both build the property name as prefix + ":" +
 * settingsName.
 */
package com.jalsarex.jahia.webflow.handler;

import com.jalsarex.jahia.webflow.MessageBuilder;

import java.util.HashMap;
import java.util.List;

import javax.jcr.ItemNotFoundException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.jahia.registries.ServicesRegistry;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.importexport.ReferencesHelper;
import org.jahia.services.templates.ModuleInstallationHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageContext;

/**
 * Common handler for Settings handler in order to handle page creation/search
 *
 */
public class AbstractSettingsHandler extends AbstractJahiaHandler {

    @Autowired
    transient protected ModuleInstallationHelper moduleInstallationHelper;

    public void setModuleInstallationHelper(ModuleInstallationHelper moduleInstallationHelper) {
        this.moduleInstallationHelper = moduleInstallationHelper;
    }

    /**
     * Only fills the model when its property is empty, so an entered value is kept; site path
     * "/sites/shop" with pageName "cart" gives the fallback "/sites/shop/commerce-parent/cart".
     * Failures are only logged.
     */
    protected void initPageModel(Object model, JCRSiteNode site, JCRNodeWrapper settings, String settingsName, String pageName, String prefix) {
        try {
            if (StringUtils.isEmpty(BeanUtils.getProperty(model, settingsName))) {
                if (settings != null && settings.hasProperty(prefix + ":" + settingsName)) {
                    try {
                        BeanUtils.setProperty(model, settingsName, settings.getProperty(prefix + ":" + settingsName).getNode().getPath());
                    } catch (ItemNotFoundException e) {
                        BeanUtils.setProperty(model, settingsName, site.getPath() + "/commerce-parent/" + pageName);
                    }
                } else {
                    BeanUtils.setProperty(model, settingsName, site.getPath() + "/commerce-parent/" + pageName);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected void setPage(Object model, JCRNodeWrapper settings, String settingsName, String pageName, MessageContext messageContext, String prefix) throws Exception {
        try {
            String property = BeanUtils.getSimpleProperty(model, settingsName);
            if (StringUtils.isNotEmpty(property)) {
                JCRSessionWrapper session = settings.getSession();
                if (!session.itemExists(property)) {
                    // Create the missing pages along the path, then copy the module's template page content
                    String[] parts = StringUtils.split(property, "/");
                    // Walking from the root, existing segments are reused and missing ones become
                    // pages titled by the segment. StringUtils.split drops empty tokens, so
                    // "/sites/shop/commerce-parent/cart" yields four segments and n ends on the
                    // target page.
                    JCRNodeWrapper n = session.getRootNode();
                    for (String part : parts) {
                        if (n.hasNode(part)) {
                            n = n.getNode(part);
                        } else {
                            n = n.addNode(part, "jnt:page");
                            n.setProperty("j:templateName", "commerce-simple");
                            n.setProperty("jcr:title", part);
                        }
                    }
                    String s = ServicesRegistry.getInstance().getJahiaTemplateManagerService().getTemplatePackageById("commerce-factory").getIdWithVersion();
                    JCRNodeWrapper source = session.getNode("/modules/" + s + "/commerce-parent/" + pageName);
                    HashMap<String, List<String>> references = new HashMap<String, List<String>>();
                    // The same references map goes to the copy and then to resolveCrossReferences,
                    // so the resolve step has to follow the copy.
                    moduleInstallationHelper.templatesSynchro(source, n, session, references, true, true);
                    ReferencesHelper.resolveCrossReferences(session, references);
                }
                // Runs whether the page was just created or already existed, storing a node
                // reference on the settings.
                settings.setProperty(prefix + ":" + settingsName, settings.getSession().getNode(property));
            }
        } catch (Exception e) {
            // Attaches the error to the field named by settingsName, passing the exception message
            // as its argument, then rethrows so the flow sees the failure.
            messageContext.addMessage(new MessageBuilder().code("siteSettings.flow.settings.msg.error.page").args(new String[]{e.getMessage()}).source(settingsName).error());
            throw e;
        }
    }

}
