/*
 * Makes sure the request context holds a country code, a currency code and a currency rate before
 * a page renders. When they are missing, it reads both codes from the site's "store-settings" node
 * and passes them to SetClientSettingsAction. Sites without that node are left alone. If the
 * settings are still incomplete, the current page's path goes into the session and the visitor is
 * redirected to the site's settings page, unless the current page is that page.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.action.SetClientSettingsAction;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.CFUtil;

import javax.jcr.Node;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.render.filter.RenderChain;

public class ClientSettingsFilter extends CommerceFactoryFilter {
   
    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // Settings count as set only when both codes are non-blank and a currency rate exists.
        if (!isSettingsSet()) {
            
            JCRSiteNode site = renderContext.getSite();
            if (site.hasNode("store-settings")) {

                JCRNodeWrapper settings = site.getNode("store-settings");
                // If either property is missing, nothing is set, and the second check below
                // redirects.
                if (settings.hasProperty("store:countryCode") && settings.hasProperty("store:currencyCode")) {
                    String countryCode = settings.getPropertyAsString("store:countryCode");
                    String currencyCode = settings.getPropertyAsString("store:currencyCode");
                    SetClientSettingsAction.setSessionWithSettings(renderContext, countryCode, currencyCode);
                }
            } else {

                // A site without a store-settings node skips the check and the redirect entirely.
                return null;
            }

        }
        // Checked again, because the attempt above may still leave the settings incomplete.
        if (!isSettingsSet()) {

            JCRNodeWrapper settingsPage = CFUtil.getSettingsPage(renderContext.getSite());

            Node currentPage = resource.getNode();

            // No redirect happens when there is no settings page, or when the settings page is
            // itself being rendered, so the redirect cannot loop.
            if (settingsPage != null && !settingsPage.getIdentifier().equals(currentPage.getIdentifier())) {
                
                // Remember the requested page, then redirect to the settings page
                HttpServletRequest request = renderContext.getRequest();
                // The session keeps the page's JCR path, not a URL.
                request.getSession().setAttribute("__cf_target_url", currentPage.getPath());

                URLGenerator url = renderContext.getURLGenerator();
                if (url == null) {
                    // Fallback for a render context that has no URL generator.
                    url = new URLGenerator(renderContext, resource);
                }
                // Context path plus the settings page's URL with the "default" template and "html"
                // type.
                String urlRedirection = url.getContext() + url.buildURL(settingsPage, "default", "html");

                renderContext.setRedirect(urlRedirection);
                // Empty output; the redirect takes over.
                return "";
            }
        }

        return super.prepare(renderContext, resource, chain);
    }

    private boolean isSettingsSet() {

        return StringUtils.isNotBlank(CFRequestContext.getCountryCode()) && StringUtils.isNotBlank(CFRequestContext.getCurrencyCode())
                && CFRequestContext.getCurrencyRate() != null;
    }

}
