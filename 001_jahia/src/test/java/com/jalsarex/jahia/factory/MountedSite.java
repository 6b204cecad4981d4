/*
 * Holds the test environment shared by every test in the JVM; start() brings it up lazily and only
 * once. Each accessor calls start() first, so any test may run first. The method is synchronized,
 * and the null check on module keeps two threads from building it twice. Besides sessions, the
 * site and its clients, it offers render(), which builds a mock live render context, and
 * inRequest(), which runs a body inside the module's CFWebFilter. Tests use inRequest() wherever
 * session state or the tracking cookie matter.
 */
package com.jalsarex.jahia.factory;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.filter.web.CFWebFilter;
import com.jalsarex.stubs.server.CommerceServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jahia.example.HostExample;
import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Shared test set-up, once per JVM: the commerce server on a free port, the host with the commerce-factory module,
 * the site /sites/shop with settings pointing at that server, and cf-store and cf-pay mounted as mountProvider
 * mounts them after its licence check.
 */
public final class MountedSite {

    public static final String SITE = "/sites/shop";

    /**
     * Both fields are set only by start(); module stays null until start-up has been done.
     */
    private static String serverUrl;
    private static ApplicationContext module;

    private MountedSite() {
    }

    public static synchronized void start() throws Exception {
        if (module == null) {
            // Port 0 lets the stub server pick a free port, which is read back to build the URL
            // that the site settings point at.
            serverUrl = "http://localhost:" + CommerceServer.port(CommerceServer.start(0));
            module = HostExample.startModule(HostExample.COMMERCE_FACTORY);
            JCRSiteNode site = HostExample.createSite("shop", serverUrl);
            // The store mount is made before the pay mount, which is the order the mount point
            // listeners are checked in.
            mount(StoreProviderFactory.getInstance(), HostExample.createMountPoint(StoreProviderFactory.getInstance(), site));
            mount(PayProviderFactory.getInstance(), HostExample.createMountPoint(PayProviderFactory.getInstance(), site));
        }
    }

    /** What mountProvider does after its licence check. */
    static ExternalContentStoreProvider mount(AbstractProviderFactory<?, ?> factory, JCRNodeWrapper mountPoint) throws Exception {
        ExternalContentStoreProvider provider = (ExternalContentStoreProvider) SpringContextSingleton.getBean("ExternalStoreProviderPrototype");
        // The provider key is the identifier of the real node behind the mount point.
        provider.setKey(mountPoint.getRealNode().getIdentifier());
        provider.setMountPoint(mountPoint.getPath());
        provider.setDataSource(factory.createExternalDataSource(mountPoint.getPath(), mountPoint.getResolveSite()));
        provider.setDynamicallyMounted(true);
        provider.setLockSupport(false);
        provider.setOverridableItems(new ArrayList<String>());
        // The provider's list is set empty first, then the factory adds its overridable items into
        // that list.
        factory.initOverridableItems(provider.getOverridableItems());
        provider.setExtendableTypes(new ArrayList<String>());
        // Registers nt:base as an extendable type.
        provider.getExtendableTypes().add("nt:base");
        provider.setSessionFactory(JCRSessionFactory.getInstance());
        // start() comes after every setter, so the provider starts fully configured.
        provider.start();
        return provider;
    }

    public static String serverUrl() throws Exception {
        // Makes sure the server has started before its URL is read.
        start();
        return serverUrl;
    }

    /** The commerce-factory module context. */
    public static ApplicationContext module() throws Exception {
        start();
        return module;
    }

    /** The current user's live session in English. */
    public static JCRSessionWrapper session() throws Exception {
        start();
        // The session is bound to the current thread; PayContentTest closes all sessions before
        // each test to get new ones.
        return JCRSessionFactory.getInstance().getCurrentUserSession("live", Locale.ENGLISH);
    }

    public static JCRSiteNode site() throws Exception {
        return (JCRSiteNode) session().getNode(SITE);
    }

    /** The site's store client. */
    public static StoreClient store() throws Exception {
        return StoreProviderFactory.getInstance().getClient(site().getIdentifier());
    }

    /** The site's pay client. */
    public static PayClient pay() throws Exception {
        return PayProviderFactory.getInstance().getClient(site().getIdentifier());
    }

    /** A live render of the node at path as main resource, with a mock request (in a session), response and site. */
    public static RenderContext render(String path) throws Exception {
        // The URL has the shape of a live render of the node in English, with an .html extension.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cms/render/live/en" + path + ".html");
        MockHttpSession httpSession = new MockHttpSession();
        // Giving the request a session and its id makes the filter and the generators see a
        // session, with attributes that persist across calls on this context.
        request.setSession(httpSession);
        request.setRequestedSessionId(httpSession.getId());
        RenderContext renderContext = new RenderContext(request, new MockHttpServletResponse());
        renderContext.setSite(site());
        // The main resource is the node at path, rendered as html in English.
        renderContext.setMainResource(new Resource(session().getNode(path), "html", null, Locale.ENGLISH));
        return renderContext;
    }

    /** Runs body inside the module's servlet filter (session state and cookie relay), as the host runs every request. */
    public static <T> T inRequest(RenderContext renderContext, final Callable<T> body) throws Exception {
        // The anonymous FilterChain cannot assign a local variable, so the body's result comes
        // back through this one-slot array.
        final Object[] result = new Object[1];
        try {
            module().getBean(CFWebFilter.class).doFilter(renderContext.getRequest(), renderContext.getResponse(), new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
                    try {
                        result[0] = body.call();
                    } catch (Exception e) {
                        // doFilter only allows IOException and ServletException, so other checked
                        // exceptions travel wrapped in a ServletException.
                        throw new ServletException(e);
                    }
                }
            });
        } catch (ServletException e) {
            // Unwraps the body's exception so callers see it as it was thrown; a ServletException
            // whose cause is not an Exception is rethrown as is.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
