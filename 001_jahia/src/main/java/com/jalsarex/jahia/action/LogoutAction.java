/*
 * Logs the visitor out: it ends the session on the pay service, then clears the connected user and
 * shipping info held in CFRequestContext. If the site's store-settings node carries a tracking
 * name, the store cart is flushed as well. The action ends by redirecting to the site's home page.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class LogoutAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        AccountClient.logout(getPayClient(renderContext));
        CFRequestContext.setConnectedUserInfos(null);

        JCRSiteNode site = renderContext.getSite();
        // getNode throws if the site has no "store-settings" child, and the cart is flushed only
        // when "store:trackingName" is set there.
        if (site.getNode("store-settings").hasProperty("store:trackingName")) {
            StoreDataSource dataSource = storeProviderFactory.getDataSource(site.getIdentifier());
            dataSource.flushCart();
        }
        CFRequestContext.setShippingInfo(null);

        // The home page's JCR path is used as a relative redirect target.
        return new ActionResult(ActionResult.OK.getResultCode(), renderContext.getSite().getHome().getPath());
    }

}
