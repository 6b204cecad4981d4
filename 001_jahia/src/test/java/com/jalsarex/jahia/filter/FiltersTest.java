/*
 * Drives the module's servlet filter and its render filters against the mounted site. Each test
 * builds a render context with page(), which sets the mode, session and cookies on the mock
 * request. It then either runs a body inside MountedSite.inRequest, or uses render() to push the
 * fixed PAGE markup through a RenderChain of the registered render filters. Class setup points the
 * settings, checkout and login page properties at newly added pages, and teardown restores the
 * earlier values, so every test relies on that setup. Outcomes are read from mock session
 * attributes, response cookies, the context's redirect and the returned markup; an empty string
 * together with a redirect is what a redirecting filter is expected to produce.
 */
package com.jalsarex.jahia.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.PreparePaymentRequest;
import com.jalsarex.jahia.client.store.VisitedProductClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.filter.render.PaySettingsFilter;
import com.jalsarex.jahia.filter.render.StoreSettingsFilter;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.CFUtil;

import java.util.Locale;
import java.util.concurrent.Callable;

import javax.servlet.http.Cookie;

import org.jahia.example.HostExample;
import org.jahia.services.cache.CacheHelper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;
import org.jahia.services.scheduler.SchedulerService;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** J37-J44: the module's servlet filter around requests and its render filters as wired in its Spring XML. */
public class FiltersTest {

    private static final String SITE = MountedSite.SITE;
    private static final String PAGE = "<html><head><title>Shop</title></head><body>page</body></html>";
    /**
     * Expected markup on account pages, where the title becomes "Shop | My account".
     */
    private static final String ACCOUNT_PAGE = PAGE.replace("Shop", "Shop | My account");
    /**
     * Each row is {name of the page node to add under the site, settings node under the site,
     * property on that settings node that points to the page}.
     */
    private static final String[][] PAGES = {{"settings-page", "store-settings", "store:settingsPage"},
            {"checkout-page", "store-settings", "store:checkoutPage"}, {"login-page", "pay-settings", "pay:loginPage"}};
    /**
     * Value each page property held before setup, indexed like PAGES; teardown writes these values
     * back.
     */
    private static final JCRNodeWrapper[] before = new JCRNodeWrapper[PAGES.length];

    /** The site's settings, checkout and login pages, set for these tests and put back afterwards. */
    @BeforeClass
    public static void settingsPages() throws Exception {
        JCRSiteNode site = MountedSite.site();
        for (int i = 0; i < PAGES.length; i++) {
            // Captured before being overwritten so teardown can restore it; the helper takes the
            // property name first, then the settings node name.
            before[i] = CFUtil.getSettingsNodeProperty(site, PAGES[i][2], PAGES[i][1]);
            // Adds a jnt:page named by the row and sets it as the property value on the settings
            // node.
            site.getNode(PAGES[i][1]).setProperty(PAGES[i][2], site.addNode(PAGES[i][0], "jnt:page"));
        }
        // A single save after the loop persists the three pages and the three property changes
        // together.
        site.getSession().save();
    }

    /**
     * For each row, resets the property to its captured value before removing the page, so no
     * settings property still refers to the page when it goes, then saves once.
     */
    @AfterClass
    public static void removePages() throws Exception {
        JCRSiteNode site = MountedSite.site();
        for (int i = 0; i < PAGES.length; i++) {
            site.getNode(PAGES[i][1]).setProperty(PAGES[i][2], before[i]);
            site.getNode(PAGES[i][0]).remove();
        }
        site.getSession().save();
    }

    /**
     * Identifier of the mounted site node, which getDataSource uses as its key to return the
     * site's data source.
     */
    private static String siteId() throws Exception {
        return MountedSite.site().getIdentifier();
    }

    /** A request for the node at path in mode, in the browser session s, with the browser's cookies. */
    private static RenderContext page(String path, String mode, MockHttpSession s, Cookie... cookies) throws Exception {
        // The request in a MountedSite render context is a MockHttpServletRequest, which is why
        // the cast below works.
        RenderContext rc = MountedSite.render(path);
        rc.setMode(mode);
        MockHttpServletRequest request = (MockHttpServletRequest) rc.getRequest();
        request.setSession(s);
        // The requested id matches the session's own id, so the request counts as continuing that
        // session; one test clears it to check the other case.
        request.setRequestedSessionId(s.getId());
        // With no cookies given, the varargs array is empty.
        request.setCookies(cookies);
        return rc;
    }

    /**
     * Cookie of that name added to the response during the request, or null if none was added.
     */
    private static Cookie cookie(RenderContext rc, String name) {
        return ((MockHttpServletResponse) rc.getResponse()).getCookie(name);
    }

    /** The page through the render filters, inside the servlet filter, as the host renders it. */
    private static String render(final RenderContext rc) throws Exception {
        // The chain starts from the fixed PAGE markup as the content to filter, and it runs inside
        // inRequest so the servlet filter's per-request state surrounds the render filters.
        return MountedSite.inRequest(rc, () -> new RenderChain(ModuleRegistry.getRenderFilters()).doFilter(rc, rc.getMainResource(), PAGE));
    }

    /**
     * Runs body in a live-mode request for path in session s; the render context is not returned,
     * so only session state, response effects and server-side changes remain afterwards.
     */
    private static <T> T in(String path, MockHttpSession s, Callable<T> body, Cookie... cookies) throws Exception {
        return MountedSite.inRequest(page(path, "live", s, cookies), body);
    }

    @Test
    public void requestStateAndCookiesRelayedBetweenBrowserSessionAndServer() throws Exception {
        MockHttpSession s = new MockHttpSession();
        RenderContext rc = page(SITE + "/home", "live", s);
        // First request: the currency starts unset and is set during the request, and the data
        // source's tracking id is captured to compare with the cookie.
        String tracking = MountedSite.inRequest(rc, () -> {
            assertNull(CFRequestContext.getCurrencyCode());
            CFRequestContext.setCurrencyCode("USD");
            return StoreProviderFactory.getInstance().getDataSource(siteId()).getTracking();
        });
        // Expects the tracking id as an HttpOnly cookie for the whole site with max age -1, which
        // a browser keeps only for its own session.
        Cookie sent = cookie(rc, "cf-tracking");
        assertEquals(tracking, sent.getValue());
        assertTrue(sent.isHttpOnly());
        assertEquals("/", sent.getPath());
        assertEquals(-1, sent.getMaxAge());
        // After the request, the currency set during it has been copied into the session, together
        // with a block of system cookies content.
        assertEquals("USD", s.getAttribute("__cf_selectStoreCurrencyCode"));
        assertNotNull(s.getAttribute("__session_provider_system_cookies_content"));
        // Outside a request the request context is empty again, so between requests the value
        // lives only in the session.
        assertNull(CFRequestContext.getCurrencyCode());

        // cookie kept in the session but not sent by the browser, also across a request that calls no server:
        // the session's copy reaches the server
        in(SITE + "/home", s, () -> null);
        // The next request in the same session starts with the currency restored from the session
        // and reads the cart id; the response sets no new tracking cookie.
        rc = page(SITE + "/home", "live", s);
        String cartId = MountedSite.inRequest(rc, () -> {
            assertEquals("USD", CFRequestContext.getCurrencyCode());
            return CartClient.getCart(MountedSite.store()).get("id").getString();
        });
        assertNull(cookie(rc, "cf-tracking"));
        // the browser's cookie reaches the server from a new session
        assertEquals(cartId, in(SITE + "/home", new MockHttpSession(), () -> CartClient.getCart(MountedSite.store()).get("id").getString(),
                new Cookie("cf-tracking", tracking)));

        // without a valid requested session id the session is left as it was
        rc = page(SITE + "/home", "live", s);
        ((MockHttpServletRequest) rc.getRequest()).setRequestedSessionId(null);
        // GBP is set here only as a probe: because the requested id was cleared, the check below
        // expects the stored value to remain USD.
        MountedSite.inRequest(rc, () -> {
            CFRequestContext.setCurrencyCode("GBP");
            return null;
        });
        assertEquals("USD", s.getAttribute("__cf_selectStoreCurrencyCode"));
    }

    @Test
    public void defaultCountryAndCurrencyOrSettingsPage() throws Exception {
        MockHttpSession s = new MockHttpSession();
        // A fresh live session gets the site defaults: country FR, currency EUR and that
        // currency's rate from the store's currencies node, while the page itself passes through
        // unchanged.
        RenderContext rc = page(SITE + "/home", "live", s);
        assertEquals(PAGE, render(rc));
        assertNull(rc.getRedirect());
        assertEquals("FR", s.getAttribute("__cf_selectedStoreCountry"));
        assertEquals("EUR", s.getAttribute("__cf_selectStoreCurrencyCode"));
        // The delta is 0, so the rate in the session must be exactly the double read from the
        // repository.
        assertEquals(MountedSite.session().getNode(SITE + "/cf-store/currencies/EUR").getProperty("rate").getDouble(),
                (Double) s.getAttribute("__cf_currency_rate"), 0);

        // not applied in edit mode
        s = new MockHttpSession();
        render(page(SITE + "/home", "edit", s));
        assertNull(s.getAttribute("__cf_selectedStoreCountry"));

        // no default currency: the settings page, which itself is not redirected
        JCRNodeWrapper settings = MountedSite.site().getNode("store-settings");
        // With the default currency removed, a live page is expected to redirect to the settings
        // page; the finally block puts EUR back so later tests see the default again.
        settings.getProperty("store:currencyCode").remove();
        try {
            rc = page(SITE + "/home", "live", s);
            // Expects empty output and a redirect with the .default.html suffix, and the requested
            // path is kept in the session under __cf_target_url.
            assertEquals("", render(rc));
            assertEquals("/cms/render/live/en" + SITE + "/settings-page.default.html", rc.getRedirect());
            assertEquals(SITE + "/home", s.getAttribute("__cf_target_url"));
            // A new session opening the settings page itself gets the page and no redirect, so the
            // redirect target does not send the visitor on again.
            rc = page(SITE + "/settings-page", "live", new MockHttpSession());
            assertEquals(PAGE, render(rc));
            assertNull(rc.getRedirect());
        } finally {
            settings.setProperty("store:currencyCode", "EUR");
        }
    }

    @Test
    public void anonymousVisitorSentToLoginPage() throws Exception {
        // The users page under cf-pay is treated as an account page: an anonymous live visitor
        // gets empty output, a login redirect, and the absolute URL they asked for stored in the
        // session.
        RenderContext rc = page(SITE + "/cf-pay/users", "live", new MockHttpSession());
        assertEquals("", render(rc));
        assertEquals("/cms/render/live/en" + SITE + "/login-page.html", rc.getRedirect());
        // The stored URL carries scheme, host and the .html suffix taken from the mock request,
        // while the redirect is only a path.
        assertEquals("http://localhost/cms/render/live/en" + SITE + "/cf-pay/users.html",
                rc.getRequest().getSession().getAttribute("__cf_targetUrlBeforeAuthentication"));

        // not in edit mode, nor on pages of other types
        rc = page(SITE + "/cf-pay/users", "edit", new MockHttpSession());
        // Edit mode renders the page with the account title, so the title rewrite still runs where
        // the login check does not.
        assertEquals(ACCOUNT_PAGE, render(rc));
        assertNull(rc.getRedirect());
        rc = page(SITE + "/home", "live", new MockHttpSession());
        assertEquals(PAGE, render(rc));
        assertNull(rc.getRedirect());
    }

    @Test
    public void sessionUserCheckedWithPayServerAndExpiryRedirect() throws Exception {
        MockHttpSession s = new MockHttpSession();
        RenderContext rc = page(SITE + "/home", "live", s);
        // Authenticates against the pay stub and puts the user infos into the request context; the
        // pay server's session cookie comes back on the response, and the infos are expected in
        // the session afterwards.
        MountedSite.inRequest(rc, () -> {
            CFRequestContext.setConnectedUserInfosAsJson(AccountClient.authenticateClient(MountedSite.pay(), "jane@example.com", "secret123"));
            return null;
        });
        Cookie paySession = cookie(rc, "cf-pay-session");
        assertNotNull(s.getAttribute("__cf_connecterUserInfos"));

        // Sent with the pay cookie in the same session, the account page renders and the user
        // stays in the session while the pay server still knows that session.
        rc = page(SITE + "/cf-pay/users", "live", s, paySession);
        assertEquals(ACCOUNT_PAGE, render(rc));
        assertNull(rc.getRedirect());
        assertNotNull(s.getAttribute("__cf_connecterUserInfos"));

        // the pay server's session ends: the user is dropped and sent to the login page
        in(SITE + "/home", new MockHttpSession(), () -> {
            AccountClient.logout(MountedSite.pay());
            return null;
        }, paySession);
        // The next page in s is checked with the pay server: empty output, a login redirect ending
        // in ?expire, the page's absolute URL kept for after login, and the user infos removed.
        rc = page(SITE + "/home", "live", s, paySession);
        assertEquals("", render(rc));
        assertEquals("/cms/render/live/en" + SITE + "/login-page.html?expire", rc.getRedirect());
        assertEquals("http://localhost/cms/render/live/en" + SITE + "/home.html", s.getAttribute("__cf_targetUrlBeforeAuthentication"));
        assertNull(s.getAttribute("__cf_connecterUserInfos"));
    }

    @Test
    public void pendingPaymentCartCancelledWhenLeavingCheckout() throws Exception {
        MockHttpSession s = new MockHttpSession();
        final String stockPath = SITE + "/cf-store/products/101/stocks/1001";
        // Adds two items, prepares the cart for payment in FR/EUR and stores the cart's
        // validateUuid in the request context; the stock read after preparation is the baseline
        // for the check below.
        long stock = in(SITE + "/home", s, () -> {
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1001, 2));
            PreparePaymentRequest prepare = new PreparePaymentRequest();
            prepare.setCountry("FR");
            prepare.setCurrency("EUR");
            CartClient.prepareCartBeforePayment(MountedSite.store(), prepare);
            CFRequestContext.setCartValidateUuid(CartClient.getCart(MountedSite.store()).get("validateUuid").getString());
            return MountedSite.session().getNode(stockPath).getProperty("stock").getLong();
        });
        // The validate uuid is still in the session after the request has ended.
        assertNotNull(s.getAttribute("__cf_cart.validate.uuid"));

        // kept on the checkout page
        RenderContext rc = page(SITE + "/checkout-page", "live", s);
        assertEquals(PAGE, render(rc));
        assertNull(rc.getRedirect());
        // On the checkout page the pending cart is left alone, so its validateUuid is still
        // non-empty.
        assertTrue(in(SITE + "/home", s, () -> CartClient.getCart(MountedSite.store()).get("validateUuid").getString()).length() > 0);

        // Any other page cancels the payment; the request is given port 8080 so the assertion can
        // show that the redirect back to the same page is absolute and keeps the port.
        rc = page(SITE + "/home", "live", s);
        ((MockHttpServletRequest) rc.getRequest()).setServerPort(8080);
        assertEquals("", render(rc));
        assertEquals("http://localhost:8080/cms/render/live/en" + SITE + "/home.html", rc.getRedirect());
        // After cancelling, the session uuid is gone, the cart's validateUuid is empty, stock is
        // up by the two reserved items, and the cart's cache path built from the tracking id has
        // been flushed.
        assertNull(s.getAttribute("__cf_cart.validate.uuid"));
        assertEquals("", in(SITE + "/home", s, () -> CartClient.getCart(MountedSite.store()).get("validateUuid").getString()));
        assertEquals(stock + 2, (long) in(SITE + "/home", s, () -> MountedSite.session().getNode(stockPath).getProperty("stock").getLong()));
        String tracking = in(SITE + "/home", s, () -> StoreProviderFactory.getInstance().getDataSource(siteId()).getTracking());
        assertTrue(CacheHelper.getFlushedPaths().contains(SITE + "/cf-store/cart" + tracking));
    }

    @Test
    public void productVisitRecordedAtEndOfRequest() throws Exception {
        MockHttpSession s = new MockHttpSession();
        // Drains jobs left by earlier requests so that the count below covers this render only.
        SchedulerService.runJobsAtEndOfRequest();
        render(page(SITE + "/cf-store/products/102", "live", s));
        // A live product page queues exactly one end-of-request job; running it records the visit.
        assertEquals(1, SchedulerService.runJobsAtEndOfRequest());
        // The visit then appears in the history for this session's tracking id, and the
        // visitedProducts path for that id has been flushed from the cache.
        String tracking = in(SITE + "/home", s, () -> StoreProviderFactory.getInstance().getDataSource(siteId()).getTracking());
        JsonSource history = in(SITE + "/home", s, () -> VisitedProductClient.getHistory(MountedSite.store()));
        assertEquals(1, history.size());
        assertEquals("102", history.get(0).get("id").getString());
        assertTrue(CacheHelper.getFlushedPaths().contains(SITE + "/cf-store/visitedProducts" + tracking));

        // no visit in preview, nor for other pages
        render(page(SITE + "/cf-store/products/102", "preview", s));
        render(page(SITE + "/home", "live", s));
        assertEquals(0, SchedulerService.runJobsAtEndOfRequest());
    }

    @Test
    public void settingsNotSetPlaceholders() throws Exception {
        // a site with the module but without store and pay settings, hence without clients
        JCRSiteNode bare = HostExample.createSite("bare", MountedSite.serverUrl());
        bare.getNode("store-settings").remove();
        bare.getNode("pay-settings").remove();
        // The bare site gets its own store admin settings node, and its page is rendered by
        // swapping the site and main resource into the context.
        JCRNodeWrapper admin = bare.addNode("store-admin-settings", "store:storeAdminSettings");
        RenderContext rc = page(admin.getPath(), "edit", new MockHttpSession());
        rc.setSite(bare);
        rc.setMainResource(new Resource(admin, "html", null, Locale.ENGLISH));
        // For this node with no store settings: edit mode shows the store placeholder, live mode
        // renders nothing and studio mode passes the page through, until the jmix:list mixin is
        // added, after which studio also renders nothing.
        assertEquals("[Store settings not set]", render(rc));
        rc.setMode("live");
        assertEquals("", render(rc));
        rc.setMode("studio");
        assertEquals(PAGE, render(rc));
        admin.addMixin("jmix:list");
        assertEquals("", render(rc));
        rc.setMode("edit");
        // The pay filter's prepare is called directly because through the chain in edit mode it is
        // the store placeholder that shows; on its own it returns the pay placeholder.
        assertEquals("[Pay settings not set]", MountedSite.module().getBean(PaySettingsFilter.class).prepare(rc, rc.getMainResource(), null));

        // pages of other modules, and sites with their clients, render as they are
        rc.setMainResource(new Resource(bare.getNode("home"), "html", null, Locale.ENGLISH));
        // A page of another type on the bare site renders unchanged.
        assertEquals(PAGE, render(rc));
        rc = page(SITE + "/store-settings", "edit", new MockHttpSession());
        assertEquals(PAGE, render(rc));
        // On the mounted site's settings page, where both settings exist, both prepare calls are
        // expected to return null and the page renders unchanged.
        assertNull(MountedSite.module().getBean(StoreSettingsFilter.class).prepare(rc, rc.getMainResource(), null));
        assertNull(MountedSite.module().getBean(PaySettingsFilter.class).prepare(rc, rc.getMainResource(), null));
    }

    @Test
    public void titleRewrittenByPathPattern() throws Exception {
        MockHttpSession s = new MockHttpSession();
        // Product pages get " | Product" added to the title; the skus path below a product does
        // not match and passes through unchanged.
        assertEquals(PAGE.replace("Shop", "Shop | Product"), render(page(SITE + "/cf-store/products/103", "live", s)));
        assertEquals(PAGE, render(page(SITE + "/cf-store/products/103/skus", "live", s)));
        // Drains the end-of-request job the product render queued, so it is not counted by another
        // test.
        SchedulerService.runJobsAtEndOfRequest();
    }
}
