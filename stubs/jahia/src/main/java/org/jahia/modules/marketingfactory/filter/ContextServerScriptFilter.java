// Stand-in for the marketing plug-in host (marketing-factory-core): its tracking-script filter, reduced to the session id lookup.
package org.jahia.modules.marketingfactory.filter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jahia.services.render.filter.AbstractFilter;

public class ContextServerScriptFilter extends AbstractFilter {

    public static final String SESSION_ID_COOKIE = "wem-session-id";

    public static String getSessionId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SESSION_ID_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        HttpSession session = request.getSession(false);
        return session != null ? session.getId() : null;
    }
}
