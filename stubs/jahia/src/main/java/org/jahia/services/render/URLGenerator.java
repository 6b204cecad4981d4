// Stand-in for the host CMS API: builds render URLs such as /cms/render/live/en/sites/a/home.default.html.
package org.jahia.services.render;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.jahia.services.content.JCRNodeWrapper;

public class URLGenerator {

    private RenderContext context;
    private Resource resource;

    public URLGenerator(RenderContext context, Resource resource) {
        this.context = context;
        this.resource = resource;
    }

    public String buildURL(JCRNodeWrapper node, String template, String templateType) {
        Locale locale = resource != null && resource.getLocale() != null ? resource.getLocale()
                : context.getMainResourceLocale();
        StringBuilder url = new StringBuilder(context.getServletPath()).append('/').append(context.getWorkspace());
        if (locale != null) {
            url.append('/').append(locale.toString());
        }
        url.append(node.getPath());
        if (template != null) {
            url.append('.').append(template);
        }
        return url.append('.').append(templateType != null ? templateType : "html").toString();
    }

    public String getServer() {
        HttpServletRequest request = context.getRequest();
        int port = request.getServerPort();
        boolean defaultPort = port <= 0 || ("http".equals(request.getScheme()) && port == 80)
                || ("https".equals(request.getScheme()) && port == 443);
        return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
    }

    public String getContext() {
        return context.getRequest().getContextPath();
    }
}
