/*
 * Base for HTTP clients that call a remote API under a configured base URL, using Apache
 * HttpClient with a pooled connection manager. Subclasses implement init(site, mode), which reads
 * their settings from a site node and must call the protected init(baseUrl, mode). That call sets
 * the base URL, the client and the parameter encoding that every later call relies on. invoke
 * turns a ServerUrl into a request against the base URL and runs it with the cookie store from
 * CookiesManager. It wraps either the response or the thrown exception in a ServerResult, so
 * callers check the result instead of catching.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.client.url.ServerUrl;
import com.jalsarex.jahia.cookie.CookiesManager;

import java.net.URL;
import java.text.SimpleDateFormat;

import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonWebClient {

    protected static final Logger logger = LoggerFactory.getLogger(CommonWebClient.class);

    /**
     * Shared by every invoke on this instance; it is null until init(baseUrl, mode) has run.
     */
    private HttpClient client;

    protected String baseUrl;
    protected String paramEncoding;
    /**
     * Left unset here; subclasses assign it in their own init, and it may stay null.
     */
    protected String trackingName;

    protected void init(String baseUrl, String operatingMode) throws RepositoryException {
        try {
            PoolingClientConnectionManager poolingConnection = null;
            // A custom scheme registry is built only in development mode with an https base URL,
            // and it registers https on the URL's port. A URL with port 8443 registers 8443; one
            // without a port gets getDefaultPort, which is 443 for https. In every other case the
            // default pooling manager is used.
            if ("development".equals(operatingMode)) {
                URL url = new URL(baseUrl);
                String protocol = url.getProtocol();
                if ("https".equals(protocol)) {
                    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                    SchemeRegistry registry = new SchemeRegistry();
                    int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
                    registry.register(new Scheme("https", port, sf));
                    poolingConnection = new PoolingClientConnectionManager(registry);
                }
            }
            if (poolingConnection == null) {
                poolingConnection = new PoolingClientConnectionManager();
            }
            // Both limits are 1000, so a single route can take the whole pool.
            poolingConnection.setMaxTotal(1000);
            poolingConnection.setDefaultMaxPerRoute(1000);

            this.baseUrl = baseUrl;
            client = new DefaultHttpClient(poolingConnection);
            paramEncoding = "UTF-8";
        }
        catch (Exception ex) {
            // Any setup failure, such as a malformed base URL, is rethrown as a
            // RepositoryException, so init callers handle one exception type.
            throw new RepositoryException(ex.getMessage(), ex);
        }
    }

    public abstract void init(JCRSiteNode site, String operatingMode) throws RepositoryException;

    /**
     * Returns the base URL itself, not a parsed domain.
     */
    public String getDomainCookie() {
        return baseUrl;
    }

    public String getTrackingName() {
        return trackingName;
    }

    public ServerResult invoke(ServerUrl serverUrl) {

        // The store may be null. In that case cookies are neither attached to the request nor sent
        // back to the client.
        CookieStore cookieStore = CookiesManager.getCookieStore();

        String fullUrl = serverUrl.buildUrl(baseUrl);

        logger.debug("invoke " + serverUrl.getMethod() + " url : " + fullUrl);

        ServerResult result = null;
        HttpRequestBase request = null;
        try {
            request = serverUrl.build(baseUrl);

            if (logger.isTraceEnabled()) {
                if ((cookieStore != null) && (cookieStore.getCookies() != null)) {
                    for (Cookie c: cookieStore.getCookies()) {
                        logger.trace("Cookie before : " + logCookie(c));
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                if (request instanceof HttpEntityEnclosingRequestBase) {
                    HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
                    if (entity != null) {
                        // The request body is read for logging only when debug logging is on.
                        String content = IOUtils.toString(entity.getContent());
                        logger.debug("request content : " + content);
                    }
                }
            }

            // A fresh context per call carries the cookie store, so cookies set by the server end
            // up in that store.
            HttpContext httpContext = new BasicHttpContext();
            if (cookieStore != null) {
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            }

            result = new ServerResult(fullUrl, client.execute(request, httpContext));

            // Every non-200 status is logged as an error except 401, which PayClient inspects in
            // its own invoke.
            if (!result.isSuccess() && (result.getStatusCode() != ServerResult.SC_UNAUTHORIZED)) {
                logger.error("Unable to call " + result.getFullUrl() + " => Status = " + result.getReasonPhrase() + " (" + result.getStatusCode() + ") => Content = " + result.getResult());
            }
        }
        catch (Exception ex) {
            logger.error("Unable to call " + fullUrl, ex);
            result = new ServerResult(fullUrl, ex);
        }
        finally {

            // Runs even after a failure, so cookies held in the store are passed to the client and
            // the pooled connection is released.
            if (cookieStore != null) {
                CookiesManager.sendCookiesToClient();
            }

            if (request != null){
                request.releaseConnection();
            }
        }

        if (logger.isTraceEnabled()) {
            if ((cookieStore != null) && (cookieStore.getCookies() != null)) {
                for (Cookie c: cookieStore.getCookies()) {
                    logger.trace("Cookie after : " + logCookie(c));
                }
            }
        }

        logger.trace("Return of invoke " + serverUrl.getMethod() + " url : " + fullUrl + " => " + result.getStatusCode() + ", " + result.getReasonPhrase() + " => " + result.getResult());
        return result;
    }

    public String urlEncode(String value) {
        return ServerUrl.urlEncode(value, paramEncoding);
    }

    /**
     * Formats name, value, domain, path and expiry for trace logs. It creates a new
     * SimpleDateFormat on each call because that class is not thread-safe.
     */
    private static String logCookie(Cookie c) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSZZ");
        return c.getName() + ", " +
                c.getValue() + ", " +
                c.getDomain() + ", " +
                c.getPath() + ", " +
                (c.getExpiryDate() != null ? sdf.format(c.getExpiryDate()) : "null");
    }


}
