/*
 * Requires a connected user. When CFRequestContext has no user info, and the page is not in edit
 * mode, it saves the main resource's absolute, outbound-rewritten URL in the session and redirects
 * to the login page with empty output. Otherwise it continues the chain.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.CFUtil;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.render.filter.RenderChain;
import org.jahia.services.seo.urlrewrite.UrlRewriteService;

public class ConnectedUserFilter extends CommerceFactoryFilter {

    /**
     * Applies outbound URL rewriting to the saved target URL; it must be injected before prepare
     * runs.
     */
    protected UrlRewriteService urlRewriteService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // if no user logged in, redirect to login page
        final UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos == null) {

            if (renderContext.isEditMode()) {
                // In edit mode no redirect happens and rendering continues without a user.
                return null;
            }

            URLGenerator url = renderContext.getURLGenerator();

            if (url == null) {
                url = new URLGenerator(renderContext, resource);
            }

            // URL to come back to after authentication
            String targetUrl = url.getServer();
            // The target is the main resource, not the current one, built with no template name
            // and "html", then prefixed with the server part.
            targetUrl += urlRewriteService.rewriteOutbound(
                    url.buildURL(renderContext.getMainResource().getNode(), null, "html"),
                    renderContext.getRequest(), renderContext.getResponse());

            renderContext.getRequest().getSession().setAttribute("__cf_targetUrlBeforeAuthentication", targetUrl);

            // The login page comes from the "pay:loginPage" property of the pay-settings node.
            // Without a configured login page, the redirect goes to the context root.
            JCRNodeWrapper loginPage = CFUtil.getSettingsNodeProperty(renderContext.getSite(), "pay:loginPage", "pay-settings");
            String urlRedirection = loginPage != null ? url.getContext() + url.buildURL(loginPage, null, "html") : url.getContext();

            renderContext.setRedirect(urlRedirection);
            // Empty output; the redirect set above takes over.
            return "";
        }

        return super.prepare(renderContext, resource, chain);
    }

    public void setUrlRewriteService(UrlRewriteService urlRewriteService) {
        this.urlRewriteService = urlRewriteService;
    }
}
