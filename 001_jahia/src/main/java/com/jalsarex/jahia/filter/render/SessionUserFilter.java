/*
 * Detects a user session that ends while the visitor is browsing. The connected user info is read
 * from CFRequestContext before and after AccountClient.getConnectedUser is called with the site's
 * pay client. If a user was present before and is gone afterwards, the URL of the main resource is
 * saved in the session as the return target. The visitor is then redirected to the login page with
 * "?expire" added, and the output is empty. A missing pay client is only logged as a warning, and
 * JSON errors are logged, so in both cases the comparison still runs.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.CFUtil;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRCallback;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.JCRTemplate;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.render.filter.RenderChain;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reloads the connected user to check the session, and redirects to the login
 * page when a previously connected user is no longer recognized.
 */
public class SessionUserFilter extends CommerceFactoryFilter {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(SessionUserFilter.class);

    private PayProviderFactory payProviderFactory;

    public void setPayProviderFactory(PayProviderFactory payProviderFactory) {
        this.payProviderFactory = payProviderFactory;
    }

    private PayClient getPayClient(final RenderContext renderContext) throws RepositoryException {

        return payProviderFactory.getClient(renderContext.getSite().getIdentifier());
    }

    @Override
    public String prepare(final RenderContext renderContext, final Resource resource, final RenderChain chain) throws Exception {

        // Must be read before the call below, which is the only step here that can change the
        // context's user.
        final UserInfos oldConnectedUserInfos = CFRequestContext.getConnectedUserInfos();

        try {
            PayClient client = getPayClient(renderContext);
            if (client != null) {
                // The return value is not kept; the check only looks at the request context
                // afterwards.
                AccountClient.getConnectedUser(client);
            } else {
                LOGGER.warn("Unabled to check user session : PayClient is not defined for the current site");
            }
        } catch (JSONException ex) {
            // Only JSONException is caught; other exceptions leave prepare.
            LOGGER.error("Unabled to check user session", ex);
        }
        // if cookie was not compliant or user unknown
        if (oldConnectedUserInfos != null && CFRequestContext.getConnectedUserInfos() == null) {

            // Fallback for a render context that has no URL generator.
            final URLGenerator url = renderContext.getURLGenerator() != null ? renderContext.getURLGenerator()
                    : new URLGenerator(renderContext, resource);

            // URL to come back to after authentication
            String targetUrl = url.getServer()
                    + url.getContext()
                    + url.buildURL(renderContext.getMainResource().getNode(), renderContext.getMainResource().getTemplate(), renderContext
                            .getMainResource().getTemplateType());
            // Unlike ConnectedUserFilter, the saved URL keeps the main resource's template and
            // template type and is not passed through URL rewriting.
            renderContext.getRequest().getSession().setAttribute("__cf_targetUrlBeforeAuthentication", targetUrl);

            // The login page lookup runs in a callback under a system session, and the callback
            // always returns null.
            JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback() {

                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {

                    try {
                        JCRSiteNode site = renderContext.getSite();
                        JCRNodeWrapper loginPage = CFUtil.getSettingsNodeProperty(site, "pay:loginPage", "pay-settings");

                        // Default target when no login page is configured: the context root.
                        String redirectUrl = url.getContext();
                        if (loginPage != null) {
                            // The page's URL plus "?expire", e.g.
                            // "/cms/render/live/en/sites/a/login.html?expire".
                            redirectUrl = url.getContext() + url.buildURL(loginPage, null, "html") + "?expire";
                        }
                        renderContext.setRedirect(redirectUrl);

                    } catch (Exception e) {
                        LOGGER.error("Unabled to read the login page", e);
                        // Any failure while building the login URL still redirects, to the context
                        // root.
                        renderContext.setRedirect(url.getContext());
                    }
                    return null;
                }
            });
            // Empty output; the redirect set in the callback takes over.
            return "";
        }

        // Reached when the user is still connected, or when no user was connected before the
        // check.
        return super.prepare(renderContext, resource, chain);
    }
}
