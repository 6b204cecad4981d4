package com.jalsarex.jahia.marketingfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.factory.AbstractProviderFactory;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.filter.web.CFWebFilter;
import com.jalsarex.jahia.webflow.handler.CheckoutHandler;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;
import com.jalsarex.jahia.webflow.model.checkout.SelectShippingPriceModel;
import com.jalsarex.stubs.server.CommerceServer;
import com.jalsarex.stubs.server.Pay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.jahia.example.HostExample;
import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.modules.external.ExternalDataSource;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.templates.ModuleRegistry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** Commerce events published by the module's own code paths reach the listener and the context server's event collector. */
public class MarketingEventsTest {

    private static ApplicationContext module;
    private static final List<ExternalContentStoreProvider> MOUNTS = new ArrayList<ExternalContentStoreProvider>();

    private final MockHttpSession httpSession = new MockHttpSession();
    private final Map<String, Cookie> cookies = new HashMap<String, Cookie>();
    private RenderContext rc;
    private MockRequestContext flow;

    @BeforeClass
    public static void start() throws Exception {
        String server = "http://localhost:" + CommerceServer.port(CommerceServer.start(0));
        module = HostExample.startModule(HostExample.COMMERCE_FACTORY);
        HostExample.startModule(HostExample.MARKETING_PLUGIN);
        JCRSiteNode site = HostExample.createSite("shop", server);
        mount(StoreProviderFactory.getInstance(), HostExample.createMountPoint(StoreProviderFactory.getInstance(), site));
        mount(PayProviderFactory.getInstance(), HostExample.createMountPoint(PayProviderFactory.getInstance(), site));
    }

    /** What mountProvider does after its licence check. */
    private static void mount(AbstractProviderFactory<?, ?> factory, JCRNodeWrapper mountPoint) throws Exception {
        ExternalContentStoreProvider provider = (ExternalContentStoreProvider) SpringContextSingleton.getBean("ExternalStoreProviderPrototype");
        provider.setKey(mountPoint.getRealNode().getIdentifier());
        provider.setMountPoint(mountPoint.getPath());
        Method create = AbstractProviderFactory.class.getDeclaredMethod("createExternalDataSource", String.class, JCRSiteNode.class);
        create.setAccessible(true);
        provider.setDataSource((ExternalDataSource) create.invoke(factory, mountPoint.getPath(), mountPoint.getResolveSite()));
        provider.setExtendableTypes(new ArrayList<String>(Collections.singletonList("nt:base")));
        provider.start();
        MOUNTS.add(provider);
    }

    @AfterClass
    public static void unmount() {
        for (ExternalContentStoreProvider provider : MOUNTS) {
            provider.stop();
        }
    }

    /** One browser request on the home page, run inside the module's servlet filter as the host runs it. */
    private void request(Callable<?> body) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/cms/render/live/en/sites/shop/home.html");
        req.setSession(httpSession);
        req.setRequestedSessionId(httpSession.getId());
        cookies.put("wem-session-id", new Cookie("wem-session-id", "wem-1"));
        req.setCookies(cookies.values().toArray(new Cookie[0]));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        rc = new RenderContext(req, resp);
        rc.setSite((JCRSiteNode) JCRSessionFactory.getInstance().getCurrentUserSession("live", Locale.ENGLISH).getNode("/sites/shop"));
        rc.setMainResource(new Resource(rc.getSite().getNode("home"), "html", null, Locale.ENGLISH));
        rc.setURLGenerator(new URLGenerator(rc, rc.getMainResource()));
        req.setAttribute("renderContext", rc);
        MockExternalContext ext = new MockExternalContext();
        ext.setNativeRequest(req);
        flow = new MockRequestContext();
        flow.setExternalContext(ext);
        module.getBean(CFWebFilter.class).doFilter(req, resp, (request, response) -> {
            try {
                body.call();
            } catch (Exception e) {
                throw new ServletException(e);
            }
        });
        for (Cookie c : resp.getCookies()) {
            cookies.put(c.getName(), c);
        }
    }

    private void signIn() throws Exception {
        Map<String, List<String>> p = new HashMap<String, List<String>>();
        p.put("email", Collections.singletonList("jane@example.com"));
        p.put("password", Collections.singletonList("secret123"));
        request(() -> ModuleRegistry.getAction("payLogin").doExecute(rc.getRequest(), rc, rc.getMainResource(), rc.getSite().getSession(), p, null));
    }

    /** The events of the given type the collector received, waiting (bounded) for the asynchronous post. */
    private static List<JSONObject> received(String type, int count) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int wait = 0; wait < 100 && found.size() < count; wait++) {
            Thread.sleep(wait == 0 ? 0 : 100);
            found.clear();
            for (JSONObject body : CommerceServer.events()) {
                JSONArray events = body.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    if (type.equals(events.getJSONObject(i).getString("eventType"))) {
                        found.add(events.getJSONObject(i));
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void loginSentAsCommerceLogin() throws Exception {
        int before = received("commerceLogin", 0).size();
        signIn();
        List<JSONObject> logins = received("commerceLogin", before + 1);
        assertEquals(before + 1, logins.size());
        JSONObject target = logins.get(before).getJSONObject("target");
        assertEquals("acc-jane jalsarexUser", target.getString("itemId") + " " + target.getString("itemType"));
        JSONObject user = target.getJSONObject("properties");
        assertEquals("jane@example.com Jane Doe Paris 75002 FR +33 1 23 45 67 89", user.getString("email") + " " + user.getString("firstName")
                + " " + user.getString("lastName") + " " + user.getString("city") + " " + user.getString("zipCode") + " "
                + user.getString("countryName") + " " + user.getString("phoneNumber"));
    }

    @Test
    public void paidCheckoutSentAsProductPurchasesAndTransaction() throws Exception {
        CheckoutHandler handler = module.getAutowireCapableBeanFactory().createBean(CheckoutHandler.class);
        PaymentModel payment = new PaymentModel();
        SelectShippingPriceModel shipping = new SelectShippingPriceModel();
        shipping.setShippingPricePath("post_-_standard");
        String[] validateUuid = new String[1];
        signIn();
        // the currency the visitor browses in, as the client settings keep it in the session
        httpSession.setAttribute("__cf_selectStoreCurrencyCode", "EUR");
        httpSession.setAttribute("__cf_currency_rate", 0.01);
        request(() -> {
            for (long sku : new long[] {1003, 1001}) {
                AddItemToCartCommand cmd = new AddItemToCartCommand();
                cmd.setProductUrl("/p/" + sku);
                cmd.setSkuId(sku);
                cmd.setQuantity(1);
                CartClient.addItemToCart(StoreProviderFactory.getInstance().getClient(rc.getSite().getIdentifier()), cmd);
            }
            return null;
        });
        request(() -> handler.initWebflow(flow.getExternalContext(), flow.getMessageContext(), payment));
        request(() -> handler.selectPriceMode(flow.getExternalContext(), flow.getMessageContext(), payment, shipping));
        request(() -> handler.initPayment(flow.getExternalContext(), flow.getMessageContext(), payment));
        request(() -> validateUuid[0] = CartClient.getCart(StoreProviderFactory.getInstance().getClient(rc.getSite().getIdentifier()))
                .get("validateUuid").getString());
        // the buyer pays on the pay server
        assertTrue(Pay.markPaid(payment.getTransaction_id()));
        request(() -> {
            assertEquals("success", handler.verifyPayment(flow.getExternalContext(), flow.getMessageContext(), payment));
            return null;
        });

        List<JSONObject> products = received("commerceProductPurchase", 2);
        assertEquals(2, products.size());
        for (int i = 0; i < 2; i++) {
            JSONObject target = products.get(i).getJSONObject("target");
            JSONObject item = target.getJSONObject("properties");
            assertEquals((i == 0 ? "102 jalsarexProduct 1 Nordic Wear" : "101 jalsarexProduct 1 Acme") + " clothes/shirts EUR 0.01",
                    target.getString("itemId") + " " + target.getString("itemType") + " " + item.get("quantity") + " " + item.getString("brandName")
                            + " " + item.getString("categoryPath") + " " + item.getString("currencyCode") + " " + item.get("currencyRate"));
        }
        JSONObject cart = received("commerceTransaction", 1).get(0).getJSONObject("target");
        assertEquals(validateUuid[0] + " jalsarexCart", cart.getString("itemId") + " " + cart.getString("itemType"));
    }
}
