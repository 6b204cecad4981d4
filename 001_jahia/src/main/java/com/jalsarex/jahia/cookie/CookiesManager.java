package com.jalsarex.jahia.cookie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * <p>
 * This class manages cookies context. Cookies are passed in parameters and are created or
 * overwritten. At the end of the connection, all new or modified cookies are sent back to the user
 * browser. This class is managed with static methods. The context of cookies is unique to the user
 * and is persisted across request.
 * </p>
 * <p>
 * This class is thread safe.
 * </p>
 */
public class CookiesManager {

    /* Name of the session attribute in which cookies are stored. */
    private static final String SESSION_COOKIE_CONTENT = "__session_provider_system_cookies_content";

    /* Thread local variable containing the current cookie manager */
    private static ThreadLocal<CookiesManagerImpl> cookieManager = new ThreadLocal<CookiesManagerImpl>();

    /* Get the cookies manager. */
    private static CookiesManagerImpl getCookiesManager() {
        // Null when no manager was initialized on this thread; the public methods then return null
        // or do nothing.
        return cookieManager.get();
    }

    /**
     * <p>
     * Initialize a new cookie manager. The manager is initialized for the current thread and is
     * used until the end of the thread.
     * </p>
     * 
     * @param cookiesInfo
     *            information needed for the cookies to exchange with the web client
     * @param request
     *            the HTTP servlet request
     * @param response
     *            the HTTP servlet response
     */
    public static void initNewCookiesManager(List<CookieInfo> cookiesInfo, HttpServletRequest request,
            HttpServletResponse response) {
        CookiesManagerImpl cookiesManager = new CookiesManagerImpl(cookiesInfo, request, response);
        // Replaces any manager already on this thread without disposing it, so its content reaches
        // the session only if dispose ran first.
        cookieManager.set(cookiesManager);
    }

    /**
     * <p>
     * Initialize a new cookie manager with the specified cookie content. The manager is initialized
     * for the current thread and is used until the end of the thread. This method is to be used in
     * a thread where it is not possible to get access to the client web request.
     * </p>
     * 
     * @param cookieContent
     *            current cookies being exchanged with the web client
     */
    public static void initNewCookiesManager(Map<String, CookieContent> cookieContent) {
        CookiesManagerImpl cookiesManager = new CookiesManagerImpl(cookieContent);
        cookieManager.set(cookiesManager);
    }

    /**
     * <p>
     * Dispose the current cookie manager used in the thread. The current cookie content is stored
     * in the session.
     * </p>
     * 
     * @param request
     *            the HTTP servlet request
     */
    public static void dispose(HttpServletRequest request) {
        CookiesManagerImpl cookiesManager = getCookiesManager();
        if (cookiesManager != null) {
            cookiesManager.dispose(request);
        }

        // Cleared so that a reused thread does not hand this request's manager to a later one.
        cookieManager.set(null);
    }

    /**
     * <p>
     * Get the cookies content. This method should only be called for testing purpose or if the
     * getCookieStore method has been called in the same thread earlier.
     * </p>
     * 
     * @return the cookie content
     */
    public static Map<String, CookieContent> getCookiesContent() {
        CookiesManagerImpl cookiesManager = getCookiesManager();
        if (cookiesManager != null) {
            return cookiesManager.getCookiesContent();
        }
        return null;
    }

    /**
     * <p>
     * Get the cookie store needed by the server to call web services methods relying on those
     * cookies.
     * </p>
     * 
     * @return a valorised Cookie Store
     */
    public static CookieStore getCookieStore() {
        CookiesManagerImpl cookiesManager = getCookiesManager();
        if (cookiesManager != null) {
            return cookiesManager.getCookieStore();
        }
        return null;
    }

    /**
     * <p>
     * Get the value of a cookie.
     * </p>
     * 
     * @param cookieName
     *            the name of the cookie
     * 
     * @return the value of the cookie
     */
    public static String getValue(String cookieName) {
        CookiesManagerImpl cookiesManager = getCookiesManager();
        if (cookiesManager != null) {
            return cookiesManager.getValue(cookieName);
        }
        return null;
    }

    /**
     * <p>
     * Send new and updated cookies to the web client.
     * </p>
     */
    public static void sendCookiesToClient() {
        CookiesManagerImpl cookiesManager = getCookiesManager();
        if (cookiesManager != null) {
            cookiesManager.sendCookiesToClient();
        }
    }

    /*
     * <p> Implement the cookie manager. Each implementation is attached to one web client request.
     * </p>
     */
    private static class CookiesManagerImpl {

        /*
         * Information about each cookie to exchange with the web client. The order of the cookies
         * is kept to send cookies in the same order to the web client.
         */
        private List<CookieInfo> cookiesInfo = null;

        /* Active cookies. */
        private Map<String, CookieContent> cookiesContent;

        /* The HTTP servlet request. */
        private HttpServletRequest request;

        /* The HTTP servlet response. */
        private HttpServletResponse response;

        /*
         * Internal representation of the cookie store needed by the server to call web services
         * methods relying on cookies.
         */
        private CookieStore cookieStore = null;

        /**
         * Stays false unless the request constructor detects a secure connection.
         */
        private boolean secure = false;

        /*
         * Constructor.
         * 
         * @param cookiesInfo information about each cookie to exchange with the web client
         * 
         * @param request the HTTP servlet request
         * 
         * @param response the HTTP servlet response
         */
        private CookiesManagerImpl(List<CookieInfo> cookiesInfo, HttpServletRequest request, HttpServletResponse response) {
            // Copied so later changes to the caller's list do not alter which cookies are handled,
            // or their order.
            this.cookiesInfo = new ArrayList<CookieInfo>(cookiesInfo);
            this.request = request;
            this.response = response;

            // The secure flag is decided once per session and cached under "COOKIE_SECURE". Later
            // requests reuse it even if their own isSecure differs.
            Boolean sessionSecure = (Boolean) request.getSession().getAttribute("COOKIE_SECURE");
            if (sessionSecure == null) {
                secure = request.isSecure();

                if (secure) {
                    // Cached only when the request is secure or a JSESSIONID cookie is found;
                    // otherwise the flag is worked out again on the next request.
                    request.getSession().setAttribute("COOKIE_SECURE", secure);
                } else if (request.getCookies() != null) {
                    for (Cookie clientCookie : request.getCookies()) {
                        if ("JSESSIONID".equals(clientCookie.getName())) {
                            secure = clientCookie.getSecure();
                            request.getSession().setAttribute("COOKIE_SECURE", secure);
                            break;
                        }
                    }
                }
            }

            // A cached session value takes precedence over the current request.
            if (sessionSecure != null) {
                secure = sessionSecure;
            }
        }

        /*
         * Constructor.
         * 
         * @param cookieContent the current cookie content.
         */
        public CookiesManagerImpl(Map<String, CookieContent> cookieContent) {
            // Sets no request, response or cookie list. Sending is skipped because the response is
            // null, and the map given must be non-null for reads to work.
            this.cookiesContent = cookieContent;
        }

        /*
         * Get cookie content.
         */
        public Map<String, CookieContent> getCookiesContent() {
            // Built once per manager; later calls return the same map.
            if (cookiesContent == null) {
                cookiesContent = new HashMap<String, CookieContent>();

                // Get old cookie content stored in the session.
                Map<String, CookieContent> oldCookiesContent = getOldCookieContent(request);

                // Only cookies named in the cookie list are kept, in that list's order.
                for (CookieInfo cookieInfo : cookiesInfo) {
                    String name = cookieInfo.getName();

                    // A session map holding entries of another type fails here with
                    // ClassCastException; that cookie is then skipped.
                    try {
                        // Get the cookie send by the client.
                        CookieContent clientCookie = findClientCookieIntoRequest(cookieInfo, request);

                        // Get the cookie stored in the session, the one we got
                        // earlier (== the request used the same cookie)
                        CookieContent sessionCookie = oldCookiesContent != null ? oldCookiesContent.get(name) : null;

                        // If we have a cookie which is different from the client cookie we use
                        // this one.
                        if (sessionCookie != null
                                && (clientCookie == null || !isEmptyPath(clientCookie) && isEmptyPath(sessionCookie))) {
                            // The session copy wins when the client sent nothing, or when the
                            // client cookie has a specific path while the session cookie has a
                            // root or empty path.
                            cookiesContent.put(name, sessionCookie);
                        } else {
                            // If the client has sent a cookie then we keep it
                            if (clientCookie != null) {
                                cookiesContent.put(name, clientCookie);
                            }
                        }
                    } catch (ClassCastException e) {

                    }
                }
            }

            return cookiesContent;
        }

        /*
         * Dispose the cookie manager and store the current cookie content in the session.
         */
        public void dispose(HttpServletRequest request) {
            // Get the previous session cookie content.
            Map<String, CookieContent> oldCookiesContent = getOldCookieContent(request);
            // The old map is cleared before the current one is stored. A map passed to the second
            // constructor must therefore not be the session's own map, or it ends up empty.
            if (oldCookiesContent != null && cookiesContent != null) {
                oldCookiesContent.clear();
                request.getSession().removeAttribute(SESSION_COOKIE_CONTENT);
            }

            if (cookiesContent != null) {
                // Nothing is stored if the content was never read on this thread; the session then
                // keeps its previous content.
                request.getSession().setAttribute(SESSION_COOKIE_CONTENT, cookiesContent);
            }
        }

        /*
         * Get the cookie store needed by the server to call web services relying on cookies.
         */
        public CookieStore getCookieStore() {
            // Built once from the content at first call. Entries added to the content afterwards
            // are not copied into the store.
            if (cookieStore == null) {
                cookieStore = new BasicCookieStore();
                for (CookieContent cookie : getCookiesContent().values()) {
                    cookieStore.addCookie(cookie.getCookie());
                }
            }

            return cookieStore;
        }

        /*
         * Get the value of a cookie
         */
        public String getValue(String cookieName) {
            CookieContent cookie = getCookiesContent().get(cookieName);
            if (cookie != null) {
                return cookie.getCookie().getValue();
            }
            return null;
        }
        
        /*
         * Send cookies to the web client.
         */
        private void sendCookiesToClient() {
            // Nothing is sent unless the content was read and a response exists. With no store, no
            // server cookie is found, so nothing goes out either.
            if (cookiesContent != null && response != null) {
                for (CookieInfo cookieInfo : cookiesInfo) {
                    String name = cookieInfo.getName();
                    // The store is the source of new values, since web service calls made with it
                    // can update its cookies.
                    org.apache.http.cookie.Cookie serverCookie = findServerCookieIntoCookieStore(name, cookieStore);
                    if (serverCookie != null) {
                        CookieContent cookie = cookiesContent.get(name);

                        // Attached current cookie content and overwrite cookie content if the
                        // cookie value (or date of validity) has changed
                        if (cookie == null || cookie.hasChanged(serverCookie)) {
                            // The replacement starts as unsent, so it is sent below.
                            cookie = new CookieContent(serverCookie);
                            cookiesContent.put(name, cookie);
                        }

                        // Add the cookie to the response if it has not already been sent
                        if (!cookie.isSentToClient()) {
                            // The flag lives in the session map, so an unchanged cookie is sent at
                            // most once across requests.
                            cookie.setSentToClient(true);
                            response.addCookie(convertServerCookieToClientCookie(cookie.getCookie()));
                        }
                    }
                }
            }
        }

        /* Get old cookie content stored in the session. */
        @SuppressWarnings("unchecked")
        private static Map<String, CookieContent> getOldCookieContent(HttpServletRequest request) {
            try {
                // Only a non-map attribute is caught here. Generic entry types are not checked at
                // runtime, so bad entries fail later, when they are read.
                return (Map<String, CookieContent>) request.getSession().getAttribute(SESSION_COOKIE_CONTENT);
            } catch (ClassCastException ex) {
                return null;
            }
        }

        /* Find a server cookie into the cookie store as named as the specified one */
        private static org.apache.http.cookie.Cookie findServerCookieIntoCookieStore(String cookieName,
                CookieStore cookieStore) {
            org.apache.http.cookie.Cookie result = null;
            if (cookieStore != null && cookieStore.getCookies() != null) {
                for (org.apache.http.cookie.Cookie serverCookie : cookieStore.getCookies()) {
                    if (cookieName.equals(serverCookie.getName())) {
                        // The first match is kept unless a later one has a specific path while the
                        // kept one has a root or empty path. Expired cookies are never chosen.
                        if (result == null || isEmptyPath(result) && !isEmptyPath(serverCookie)) {
                            if (!serverCookie.isExpired(new Date())) {
                                result = serverCookie;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /*
         * Find a client cookie into the request having the same cookie name as the one specified in
         * parameter.
         */
        private static CookieContent findClientCookieIntoRequest(CookieInfo cookieInfo, HttpServletRequest request) {
            CookieContent result = null;
            if (cookieInfo != null && request.getCookies() != null) {
                for (Cookie clientCookie : request.getCookies()) {
                    if (cookieInfo.getName().equals(clientCookie.getName())) {
                        // A later cookie with a root or empty path replaces an earlier match;
                        // otherwise the first match is kept.
                        if (result == null || isEmptyPath(clientCookie)) {
                            result = new CookieContent(convertClientCookieToServerCookie(clientCookie, cookieInfo.getDomain()));
                        }
                    }
                }
            }
            return result;
        }

        /*
         * convert a client cookie to a server side cookie.
         */
        private static org.apache.http.cookie.Cookie convertClientCookieToServerCookie(Cookie clientCookie,
                String domain) {
            BasicClientCookie serverCookie = new BasicClientCookie(clientCookie.getName(), clientCookie.getValue());
            serverCookie.setComment(clientCookie.getComment());
            // The path is always "/", whatever the client cookie carried.
            serverCookie.setPath("/");
            // Max age is relative, in seconds; 3600 gives an expiry one hour from now. Zero or a
            // negative value leaves no expiry date.
            if (clientCookie.getMaxAge() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, clientCookie.getMaxAge());
                serverCookie.setExpiryDate(cal.getTime());
            }
            // The domain comes from the cookie info, not from the request cookie.
            serverCookie.setDomain(domain);
            serverCookie.setSecure(clientCookie.getSecure());
            serverCookie.setVersion(clientCookie.getVersion());

            return serverCookie;
        }

        /*
         * Convert a server cookie to a client cookie
         */
        private Cookie convertServerCookieToClientCookie(org.apache.http.cookie.Cookie serverCookie) {
            Cookie clientCookie = new Cookie(serverCookie.getName(), serverCookie.getValue());
            clientCookie.setComment(serverCookie.getComment());

            if (serverCookie.getExpiryDate() == null) {
                // No expiry maps to a negative max age, so the browser keeps it as a session
                // cookie.
                clientCookie.setMaxAge(-1);
            } else {
                // Whole seconds, truncated toward zero: 90.5 s ahead gives 90. A past expiry gives
                // zero or a negative value.
                long diff = (serverCookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000L;
                // Clamped so the int cast below cannot overflow.
                if (diff >= Integer.MAX_VALUE) {
                    clientCookie.setMaxAge(Integer.MAX_VALUE);
                } else {
                    clientCookie.setMaxAge((int) diff);
                }
            }

            clientCookie.setPath("/");
            // Taken from the session-level detection, not from the server cookie.
            clientCookie.setSecure(secure);
            clientCookie.setVersion(serverCookie.getVersion());
            // Always HttpOnly, so page scripts cannot read these cookies.
            clientCookie.setHttpOnly(true);
            return clientCookie;
        }

        /* Indicate if the cookie path is empty or set to "/". */
        private static boolean isEmptyPath(CookieContent cookie) {
            if (cookie != null) {
                return isEmptyPath(cookie.getCookie());
            } else {
                return false;
            }

        }

        /* Indicate if the cookie path is empty or set to "/". */
        private static boolean isEmptyPath(org.apache.http.cookie.Cookie serverCookie) {
            String path = serverCookie.getPath();
            // Null and "/" are treated alike.
            return path == null || "/".equals(path);
        }

        /* Indicate if the cookie path is empty or set to "/". */
        private static boolean isEmptyPath(Cookie clientCookie) {
            String path = clientCookie.getPath();
            return path == null || "/".equals(path);
        }
    }
}
