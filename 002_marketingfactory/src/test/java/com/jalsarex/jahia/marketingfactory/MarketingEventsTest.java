/*
 * Drives the marketing plugin through a mounted shop site and reads back what the stub commerce
 * server's event collector received. A StoreVisit keeps cookies and session across calls. For each
 * step, request builds a fresh render context and mock webflow context and runs the body inside
 * the visit, so handler calls share the session that signIn set up. The events are posted
 * asynchronously, so received polls the collector until the wanted count is reached or about ten
 * seconds pass.
 */
package com.jalsarex.jahia.marketingfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.webflow.handler.CheckoutHandler;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;
import com.jalsarex.jahia.webflow.model.checkout.SelectShippingPriceModel;
import com.jalsarex.stubs.server.CommerceServer;
import com.jalsarex.stubs.server.Pay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jahia.example.HostExample;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.URLGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** Commerce events published by the module's own code paths reach the listener and the context server's event collector. */
public class MarketingEventsTest {

    /**
     * JUnit 4 makes a new test instance per test method, so each test starts with its own visit
     * while the collector's events stay shared.
     */
    private final StoreVisit visit = new StoreVisit();
    private RenderContext rc;
    private MockRequestContext flow;

    @BeforeClass
    public static void start() throws Exception {
        MountedSite.start();
        HostExample.startModule(HostExample.MARKETING_PLUGIN);
    }

    /** One request of the browser on the home page, run inside the module's servlet filter as the host runs it. */
    private void request(Callable<?> body) throws Exception {
        rc = MountedSite.render(MountedSite.SITE + "/home");
        // Built after rendering so it uses this request's main resource.
        rc.setURLGenerator(new URLGenerator(rc, rc.getMainResource()));
        rc.getRequest().setAttribute("renderContext", rc);
        MockExternalContext ext = new MockExternalContext();
        // The webflow mock wraps this very request, so handlers reading the native request see the
        // render context stored on it.
        ext.setNativeRequest(rc.getRequest());
        flow = new MockRequestContext();
        flow.setExternalContext(ext);
        // rc and flow are reassigned before the body runs, so a lambda that reads flow during this
        // call gets the current step's context.
        visit.inRequest(rc, body);
    }

    /** Signs jane in (payLogin action), in a browser with a context-server session. */
    private void signIn() throws Exception {
        // Set before posting so the login request carries a context-server session id.
        visit.setCookie("wem-session-id", "wem-1");
        visit.post("payLogin", MountedSite.SITE, "email", "jane@example.com", "password", "secret123");
    }

    /** The events of the given type the collector received, waiting (bounded) for the asynchronous post. */
    private static List<JSONObject> received(String type, int count) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // At most 100 rounds, sleeping 100 ms from the second round on, so about 9.9 s in all
        // before returning whatever was found.
        for (int wait = 0; wait < 100 && found.size() < count; wait++) {
            Thread.sleep(wait == 0 ? 0 : 100);
            // Each round rescans every collected body from scratch, so the list is cleared rather
            // than appended to.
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
        // Created through the module's bean factory so its dependencies are injected, unlike a
        // plain new.
        CheckoutHandler handler = MountedSite.module().getAutowireCapableBeanFactory().createBean(CheckoutHandler.class);
        PaymentModel payment = new PaymentModel();
        SelectShippingPriceModel shipping = new SelectShippingPriceModel();
        shipping.setShippingPricePath("post_-_standard");
        // Single-element array so the lambda below can hand the cart's validation id back out.
        String[] validateUuid = new String[1];
        signIn();
        // the currency the visitor browses in, as the client settings keep it in the session
        visit.session().setAttribute("__cf_selectStoreCurrencyCode", "EUR");
        // Seeded straight into the session; the purchase events are expected to carry EUR and this
        // 0.01 rate.
        visit.session().setAttribute("__cf_currency_rate", 0.01);
        request(() -> {
            // The assertions below expect the purchase events in the order 102 then 101, matching
            // this order of addition.
            for (long sku : new long[] {1003, 1001}) {
                CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(sku, 1));
            }
            return null;
        });
        // Each checkout step runs in its own request, as a browser issues them: start, shipping
        // choice, payment start.
        request(() -> handler.initWebflow(flow.getExternalContext(), flow.getMessageContext(), payment));
        request(() -> handler.selectPriceMode(flow.getExternalContext(), flow.getMessageContext(), payment, shipping));
        request(() -> handler.initPayment(flow.getExternalContext(), flow.getMessageContext(), payment));
        // Read after initPayment, so this is the id the cart holds when payment is made, compared
        // later with the transaction event.
        request(() -> validateUuid[0] = CartClient.getCart(MountedSite.store())
                .get("validateUuid").getString());
        // the buyer pays on the pay server
        assertTrue(Pay.markPaid(payment.getTransaction_id()));
        request(() -> {
            assertEquals("success", handler.verifyPayment(flow.getExternalContext(), flow.getMessageContext(), payment));
            return null;
        });

        // Two distinct products were bought, so one purchase event each is expected.
        List<JSONObject> products = received("commerceProductPurchase", 2);
        assertEquals(2, products.size());
        for (int i = 0; i < 2; i++) {
            JSONObject target = products.get(i).getJSONObject("target");
            JSONObject item = target.getJSONObject("properties");
            assertEquals((i == 0 ? "102 jalsarexProduct 1 Nordic Wear" : "101 jalsarexProduct 1 Acme") + " clothes/shirts EUR 0.01",
                    target.getString("itemId") + " " + target.getString("itemType") + " " + item.get("quantity") + " " + item.getString("brandName")
                            + " " + item.getString("categoryPath") + " " + item.getString("currencyCode") + " " + item.get("currencyRate"));
        }
        // The transaction event targets the cart, identified by the validation id read before
        // payment.
        JSONObject cart = received("commerceTransaction", 1).get(0).getJSONObject("target");
        assertEquals(validateUuid[0] + " jalsarexCart", cart.getString("itemId") + " " + cart.getString("itemType"));
    }
}
