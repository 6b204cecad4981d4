package com.jalsarex.jahia.webflow.handler;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.webflow.model.RedirectionModel;

import java.io.Serializable;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.jahia.security.license.LicenseCheckerService;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.seo.urlrewrite.UrlRewriteService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.webflow.context.ExternalContext;

/**
 * Base class for the Jahia webflow handlers, giving access to the pay and store clients,
 * the current user's nodes and the rendering context.
 */
public abstract class AbstractJahiaHandler implements Serializable {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractJahiaHandler.class);

    /**
     * Transient because the handler is Serializable; after deserialization this stays null until
     * set again.
     */
    @Autowired
    transient protected UrlRewriteService urlRewriteService;

    public void setUrlRewriteService(UrlRewriteService urlRewriteService) {
        this.urlRewriteService = urlRewriteService;
    }

    /**
     * Clients and data sources are per site, keyed by the identifier of the render context's site
     * node.
     */
    public PayClient getPayClient(RenderContext renderContext) throws RepositoryException {
        return PayProviderFactory.getInstance().getClient(renderContext.getSite().getIdentifier());
    }

    public PayDataSource getPayDataSource(RenderContext renderContext) throws RepositoryException {
        return PayProviderFactory.getInstance().getDataSource(renderContext.getSite().getIdentifier());
    }

    public StoreClient getStoreClient(RenderContext renderContext) throws RepositoryException {
        return StoreProviderFactory.getInstance().getClient(renderContext.getSite().getIdentifier());
    }

    public StoreDataSource getStoreDataSource(RenderContext renderContext) throws RepositoryException {
        return StoreProviderFactory.getInstance().getDataSource(renderContext.getSite().getIdentifier());
    }

    /**
     * Retrieves the JCR node of the current user,<br/>
     * based on the mount point of the pay and the session
     *
     * @param session
     * @param renderContext
     * @return the current user node, or null if no user is connected
     */
    protected JCRNodeWrapper getNodeUser(JCRSessionWrapper session, RenderContext renderContext) throws RepositoryException {
        // The user comes from the request context, not from the JCR session; the node sits at <pay
        // mount point>/users/<uuid>.
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            // JCR getNode throws PathNotFoundException for a missing node, so null here means only
            // that no user is connected.
            return session.getNode(CFFunctions.getPayMountPoint(renderContext) + "/users/" + userInfos.getUuid());
        }
        return null;
    }

    /**
     * Retrieves the billing address JCR node of the current user,<br/>
     * based on the mount point of the pay and the session
     *
     * @param session
     * @param renderContext
     * @return the current user's billing address node, or null if no user is connected
     */
    protected JCRNodeWrapper getNodeBillingAddress(JCRSessionWrapper session, RenderContext renderContext) throws RepositoryException {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            // Same user path with the billingAddress child.
            return session.getNode(CFFunctions.getPayMountPoint(renderContext) + "/users/" + userInfos.getUuid() + "/billingAddress");
        }
        return null;
    }

    /**
     * Retrieves the shipping address list JCR node of the current user,<br/>
     * based on the mount point of the pay and the session
     *
     * @param session
     * @param renderContext
     * @return the current user's shipping address list node, or null if no user is connected
     */
    protected JCRNodeWrapper getNodeShippingAddressList(JCRSessionWrapper session, RenderContext renderContext) throws RepositoryException {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            // Parent node holding the user's shipping addresses, one child each.
            return session.getNode(CFFunctions.getPayMountPoint(renderContext) + "/users/" + userInfos.getUuid() + "/shippingAddress");
        }
        return null;
    }

    /**
     * Retrieves the shipping address JCR node with the given uuid of the current user,<br/>
     * based on the mount point of the pay and the session
     *
     * @param session
     * @param renderContext
     * @param uuid
     * @return the current user's shipping address node, or null if no user is connected
     */
    protected JCRNodeWrapper getNodeShippingAddress(JCRSessionWrapper session, RenderContext renderContext, String uuid) throws RepositoryException {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            // uuid is the name of the address child under shippingAddress.
            return session.getNode(CFFunctions.getPayMountPoint(renderContext) + "/users/" + userInfos.getUuid() + "/shippingAddress/" + uuid);
        }
        return null;
    }

    /**
     * Redirects to the URL of the given model
     *
     * @param externalContext
     * @param model
     */
    public void redirect(ExternalContext externalContext, RedirectionModel model) {
        externalContext.requestExternalRedirect(model.getRedirectURL());
    }

    /**
     * Builds a full URL to the node,<br/>
     * rewritten through the URL rewrite service
     *
     * @param renderContext
     * @param node
     * @return the URL to the node
     * @throws Exception
     */
    protected String buildUrl(RenderContext renderContext, JCRNodeWrapper node) throws Exception {
        // No template and the html type.
        return buildUrl(renderContext, node, null, "html");
    }

    /**
     * Builds a full URL to the node,<br/>
     * rewritten through the URL rewrite service
     *
     * @param renderContext
     * @param node
     * @param template
     * @param templateType
     * @return the URL to the node
     * @throws Exception
     */
    protected String buildUrl(RenderContext renderContext, JCRNodeWrapper node, String template, String templateType) throws Exception {

        URLGenerator urlGenerator = renderContext.getURLGenerator();
        String targetUrl = urlGenerator.getServer();
        // Outbound rewriting needs the current request and response of the render context.
        targetUrl += urlRewriteService.rewriteOutbound(urlGenerator.buildURL(node, template, templateType), renderContext.getRequest(), renderContext.getResponse());
        return targetUrl;
    }

    protected HttpServletRequest getNativeRequest(ExternalContext externalContext) {
        // Assumes a servlet environment; the cast fails otherwise.
        return (HttpServletRequest) externalContext.getNativeRequest();
    }

    protected RenderContext getRenderContext(ExternalContext externalContext) {
        // Null when the request has no such attribute, and the callers below then fail with
        // NullPointerException.
        return (RenderContext) getNativeRequest(externalContext).getAttribute("renderContext");
    }

    protected Resource getMainResource(ExternalContext externalContext) {
        return getRenderContext(externalContext).getMainResource();
    }


    protected Resource getCurrentResource(ExternalContext externalContext) {
        return (Resource) getNativeRequest(externalContext).getAttribute("currentResource");
    }

    protected JCRNodeWrapper getCurrentNode(ExternalContext externalContext){
        return getCurrentResource(externalContext).getNode();
    }

    protected JCRSessionWrapper getJCRSession(ExternalContext externalContext) throws RepositoryException  {
        // The node's own session, so reads use the same user and workspace as the render.
        return getCurrentNode(externalContext).getSession();
    }

    /**
     * Extract the "code" property of the node at the given path
     *
     * @param session
     * @param path
     * @return the "code" property as a string
     */
    protected static String extractNodeCode(JCRSessionWrapper session, String path) throws RepositoryException {
        // JCR getNode throws PathNotFoundException when nothing is at the path.
        return session.getNode(path).getPropertyAsString("code");
    }

    public boolean checkLicense() {
        // Queried on each call with the e-commerce feature key.
        return LicenseCheckerService.Stub.isAllowed("org.jahia.eCommerce");
    }

}
