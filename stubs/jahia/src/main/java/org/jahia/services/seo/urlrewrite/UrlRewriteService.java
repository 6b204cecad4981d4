// Stand-in for the host CMS API: outbound URL rewriting; the stand-in has no rules and keeps URLs as they are.
package org.jahia.services.seo.urlrewrite;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlRewriteService {

    public String rewriteOutbound(String url, HttpServletRequest request, HttpServletResponse response) {
        return url;
    }
}
