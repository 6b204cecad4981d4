/*
 * Confirms a signup from the "token" request parameter and then builds a URL pointing back to the
 * current node's HTML page. On success it publishes a CommerceLoginEvent and stores the returned
 * user data in CFRequestContext. It also appends "?success=true" to the URL. An invalid token,
 * signalled by ValidationEmailException, gives the same URL without the flag. Any other exception
 * propagates out of doExecute.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.ValidationEmailException;
import com.jalsarex.jahia.event.CommerceLoginEvent;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.render.URLResolver;
import org.jahia.services.seo.urlrewrite.UrlRewriteService;
import org.json.JSONObject;

/**
 * Jahia Action to confirm signup
 */
public class ValidateEmailAction extends AbstractCFAction {

    /**
     * Injected through setUrlRewriteService; used unchecked when building the URL, so it must be
     * set first.
     */
    private UrlRewriteService urlRewriteService;

    @Override
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext context, Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // Récupération du paramètre token
        String token = getParameter(parameters, "token");
        // Stays empty unless every step of the try block completes, so a failure at any point
        // drops the success flag.
        String params = "";
        try {
            PayClient payClient = getPayClient(context);
            JsonSource response = AccountClient.confirmSignup(payClient, token);
            // The event carries the site key, the JSON returned by confirmSignup, both data
            // sources' mount points and the servlet request. The response value is cast to
            // JSONObject, so any other value type fails the cast.
            SpringContextSingleton.getInstance().publishEvent(new CommerceLoginEvent(this,
                    context.getSite().getSiteKey(),
                    (JSONObject) response.getValue(),
                    getPayDataSource(context).getMountPoint(),
                    getStoreDataSource(context).getMountPoint(),
                    httpServletRequest));
	        // Runs after the event is published. If publishing throws, the user data is not
	        // stored.
	        CFRequestContext.setConnectedUserInfosAsJson(response);
            params = "?success=true";
        } catch (ValidationEmailException e) {
            // invalid token: redirect without the success flag
        }
        URLGenerator urlGenerator = context.getURLGenerator();
        // Falls back to a generator built from this context and resource when the render context
        // has none.
        if (urlGenerator == null) {
            urlGenerator = new URLGenerator(context, resource);
        }
        // The final URL is the server part, then the rewritten path of the node's ".html" view,
        // then params. For example, server part S, rewritten path P and a confirmed token give S +
        // P + "?success=true".
        String ref = urlGenerator.getServer();
        ref += urlRewriteService.rewriteOutbound(urlGenerator.buildURL(resource.getNode(), null, "html"), context.getRequest(), context.getResponse());
        ref += params;

        return ok(ref, true);
    }

    public void setUrlRewriteService(UrlRewriteService urlRewriteService) {
        this.urlRewriteService = urlRewriteService;
    }
}
