// Stand-in for the host CMS API: state of one page rendering (request, site, main resource, mode, redirect).
package org.jahia.services.render;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jahia.services.content.decorator.JCRSiteNode;

public class RenderContext {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private JCRSiteNode site;
    private Resource mainResource;
    private String mode = "live";
    private String redirect;
    private URLGenerator urlGenerator;

    public RenderContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public JCRSiteNode getSite() {
        return site;
    }

    public void setSite(JCRSiteNode site) {
        this.site = site;
    }

    public Resource getMainResource() {
        return mainResource;
    }

    public void setMainResource(Resource mainResource) {
        this.mainResource = mainResource;
    }

    public Locale getMainResourceLocale() {
        return mainResource != null ? mainResource.getLocale() : null;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isLiveMode() {
        return "live".equals(mode);
    }

    public boolean isEditMode() {
        return "edit".equals(mode) || "studio".equals(mode);
    }

    public boolean isPreviewMode() {
        return "preview".equals(mode);
    }

    public String getWorkspace() {
        return isLiveMode() ? "live" : "default";
    }

    /**
     * This stub derives the path from the mode, e.g. "preview" gives /cms/render and "studio"
     * gives /cms/studio, whereas the host keeps a servlet path taken from the request URL.
     */
    public String getServletPath() {
        return "/cms/" + (isLiveMode() || isPreviewMode() ? "render" : mode);
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public URLGenerator getURLGenerator() {
        return urlGenerator;
    }

    public void setURLGenerator(URLGenerator urlGenerator) {
        this.urlGenerator = urlGenerator;
    }
}
