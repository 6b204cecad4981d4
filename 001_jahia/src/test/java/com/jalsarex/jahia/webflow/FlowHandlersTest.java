/*
 * Drives the module's web flows end to end against the mounted site and the stub pay server. start
 * builds a flow from its flow.xml on the classpath and begins a new execution; each later request
 * resumes it with an event inside a StoreVisit browser request. The execution, the last step's
 * render context, the flow folder and the messages of the last rendered view are instance fields
 * that these helpers overwrite, so assertions read them right after the step they concern. Tests
 * set inputs and check results through flow and view scope variables, and an after-class hook
 * removes what the settings flows leave on the shared site.
 */
package com.jalsarex.jahia.webflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;
import com.jalsarex.jahia.webflow.model.checkout.SelectShippingPriceModel;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteAdminModel;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteModel;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteAdminModel;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteModel;
import com.jalsarex.stubs.server.Pay;

import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.usermanager.JahiaUser;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.binding.message.Message;
import org.springframework.webflow.config.FlowDefinitionRegistryBuilder;
import org.springframework.webflow.engine.Flow;
import org.springframework.webflow.engine.builder.support.FlowBuilderServices;
import org.springframework.webflow.engine.impl.FlowExecutionImplFactory;
import org.springframework.webflow.execution.FlowExecution;
import org.springframework.webflow.execution.RequestContextHolder;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.TestFlowBuilderServicesFactory;

/**
 * The web flows run by Spring Web Flow from the module's definitions, the module context as parent, on a mock external context
 * whose native request is the render context's, a browser request per step. The licence refuses: tests begin behind it.
 */
public class FlowHandlersTest {

    /**
     * Expected message texts come from the module's English bundle, so they match what the flows
     * put in the message context.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources.commerce-factory", Locale.ENGLISH);

    /**
     * JUnit makes a new instance for each test, so each test gets a new visit whose cookies, and
     * so its sign-in, last across that test's steps.
     */
    private final StoreVisit visit = new StoreVisit();
    private final List<String> messages = new ArrayList<String>();
    /**
     * This is the render mode of every following request; checkoutRules switches it to edit and
     * back.
     */
    private String mode = "live";
    private String folder;
    private FlowExecution execution;
    private RenderContext rc;

    /** Builds the node type's flow from where the host finds it; starts it at the state, or at its start when null. */
    private String start(String type, String state) throws Exception {
        // For store:checkout the name is checkout and the folder is
        // store_checkout/html/checkout.flow/, where flow.xml and the view JSPs are looked up.
        String name = type.substring(type.indexOf(':') + 1);
        folder = type.replace(':', '_') + "/html/" + name + ".flow/";
        FlowBuilderServices services = TestFlowBuilderServicesFactory.getServices();
        // Both the services and the registry take the module's application context, so beans
        // referenced in flow.xml resolve to the module's beans.
        services.setApplicationContext(MountedSite.module());
        Flow flow = (Flow) new FlowDefinitionRegistryBuilder(MountedSite.module(), services)
                .addFlowLocation("classpath:" + folder + "flow.xml", name).build().getFlowDefinition(name);
        // Starting at a given state skips the flow's own start state, which leads to licenseError,
        // as the last test shows.
        if (state != null) {
            flow.setStartState(state);
        }
        // Each start replaces the execution, so flowVar and viewVar then read the new flow's
        // scopes.
        execution = new FlowExecutionImplFactory().createFlowExecution(flow);
        return request(null);
    }

    /** A browser request on the home page: starts the flow or resumes it with the event; answers the view rendered. */
    private String request(String event) throws Exception {
        // Each step gets a new render context on home, set up with the current mode, a URL
        // generator and the renderContext and currentResource request attributes that views and
        // flow code read.
        rc = MountedSite.render(MountedSite.SITE + "/home");
        rc.setMode(mode);
        rc.setURLGenerator(new URLGenerator(rc, rc.getMainResource()));
        rc.getRequest().setAttribute("renderContext", rc);
        rc.getRequest().setAttribute("currentResource", rc.getMainResource());
        messages.clear();
        // The test builder services render a mock view that writes its view id to the response
        // writer, so overriding getResponseWriter records the messages present at render time,
        // which are the ones the view would show.
        MockExternalContext ext = new MockExternalContext() {
            @Override
            public Writer getResponseWriter() {
                // the messages the view shows
                for (Message m : RequestContextHolder.getRequestContext().getMessageContext().getAllMessages()) {
                    messages.add(m.getSeverity() + " " + m.getText());
                }
                return super.getResponseWriter();
            }
        };
        // The native request and response are the render context's, so flow code works on the same
        // request as the render context.
        ext.setNativeRequest(rc.getRequest());
        ext.setNativeResponse(rc.getResponse());
        visit.inRequest(rc, () -> {
            // A null event starts the execution; any other event resumes the paused view state
            // with that event id.
            if (event == null) {
                execution.start(null, ext);
            } else {
                ext.setEventId(event);
                execution.resume(ext);
            }
            return null;
        });
        // The written text is the view id, or empty when the step ended the flow without rendering
        // a view, as the cancel step shows.
        String view = ext.getMockResponseWriter().toString();
        // its JSP, where the host looks for it
        assertTrue(view, view.isEmpty() || getClass().getResource("/" + folder + view + ".jsp") != null);
        return view;
    }

    @SuppressWarnings("unchecked")
    private <T> T flowVar(String name) {
        // Flow scope holds the live model objects, so setters called on them feed the next event.
        return (T) execution.getActiveSession().getScope().get(name);
    }

    private Object viewVar(String name) {
        return execution.getActiveSession().getViewScope().get(name);
    }

    /**
     * Builds the one expected entry in the same severity-then-text form that request collects.
     */
    private static List<String> message(String severity, String code) {
        return Collections.singletonList(severity + " " + BUNDLE.getString(code));
    }

    /** Signs the buyer in (payLogin action) and puts skus (sku id, quantity pairs) in the cart. */
    private void signInWithCart(String email, long... skuQuantities) throws Exception {
        // The password matches the one that signUp registers.
        visit.post("payLogin", MountedSite.SITE, "email", email, "password", "secret123");
        visit.inRequest(MountedSite.SITE + "/home", () -> {
            // Values are read in pairs: 1003, 2, 1001, 1 adds two of sku 1003 and one of sku 1001;
            // an odd count would fail at the missing quantity.
            for (int i = 0; i < skuQuantities.length; i += 2) {
                CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(skuQuantities[i], (int) skuQuantities[i + 1]));
            }
            return null;
        });
    }

    /** A buyer who signed up on the pay server with a shipping address in the given country and state. */
    private static void signUp(String email, String country, String state) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(MountedSite.serverUrl() + "/api/pay/account/signup").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form registers the buyer under merchant M-DEMO with a shipping address in the given
        // country and state; the pay server must answer 200.
        http.getOutputStream().write(("merchant_id=M-DEMO&email=" + email + "&password=secret123&password2=secret123&lastname=Buyer"
                + "&lphone=5551234567&road=1+Main+St&city=Town&zip_code=10001&country=" + country + "&admin1=" + state
                + "&birthday=1985-01-02&withShippingAddress=true").getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
    }

    /** The module's template pages, as the host holds them once the module is deployed. */
    private static void templatePages(String... names) throws Exception {
        JCRNodeWrapper root = MountedSite.session().getRootNode();
        for (String name : names) {
            JCRNodeWrapper page = root;
            // Each slash-separated part is reused when present and added as a page otherwise, so
            // nested names share their parent and a repeated call adds nothing.
            for (String part : ("modules/commerce-factory/1.0.0/commerce-parent/" + name).split("/")) {
                page = page.hasNode(part) ? page.getNode(part) : page.addNode(part, "jnt:page");
            }
            page.setProperty("jcr:title", name);
        }
        root.getSession().save();
    }

    /** Other test classes share the site: the settings flows' pages, admin nodes and page references go. */
    @AfterClass
    public static void leaveTheSiteAsFound() throws Exception {
        JCRNodeWrapper site = MountedSite.site();
        for (String settings : new String[] {"store-settings", "pay-settings"}) {
            // Every property of both settings nodes whose name ends in Page is removed; these are
            // page references such as store:cartPage.
            for (PropertyIterator it = site.getNode(settings).getProperties(); it.hasNext(); ) {
                Property property = it.nextProperty();
                if (property.getName().endsWith("Page")) {
                    property.remove();
                }
            }
        }
        for (String name : new String[] {"store-admin-settings", "pay-admin-settings", "commerce-parent"}) {
            if (site.hasNode(name)) {
                site.getNode(name).remove();
            }
        }
        site.getSession().save();
    }

    @Test
    public void checkoutFlow() throws Exception {
        signInWithCart("jane@example.com", 1003, 2, 1001, 1);
        // The cart total is read before checkout so the payment model's amount can be compared
        // with it.
        long finalPrice = visit.cart().getLong("finalPrice");
        final String stock = MountedSite.SITE + "/cf-store/products/102/stocks/1003";
        // This is the stock of sku 1003 before checkout, read inside a site request.
        long before = visit.inRequest(MountedSite.SITE + "/home", () -> MountedSite.session().getNode(stock).getProperty("stock").getLong());

        // Started at init, the flow prepares the cart and stops at the shipping mode choice with
        // no messages.
        assertEquals("shippingMode", start("store:checkout", "init"));
        assertEquals(0, messages.size());
        // prepared again: the cached stock holds the cart's 2 once
        assertEquals("shippingMode", start("store:checkout", "init"));
        PaymentModel payment = flowVar("payment");
        assertEquals(finalPrice, payment.getCartAmount());
        String validateUuid = visit.cart().getString("validateUuid");
        assertFalse(validateUuid.isEmpty());

        this.<SelectShippingPriceModel>flowVar("shipping").setShippingPricePath("post_-_standard");
        assertEquals("payment", request("select"));
        // The Post standard rate comes to 490 + 100 × 3 = 790, with the cart holding 2 + 1 units.
        assertEquals(490 + 100 * 3, payment.getShippingAmount());
        // The submit URL ends with the visit's cf-pay-session cookie value.
        assertEquals(MountedSite.serverUrl() + "/api/pay/transaction/submit/" + visit.cookie("cf-pay-session"),
                payment.getTransactionSubmitUrl());
        assertTrue(payment.getTransaction_id().length() > 0);

        // the pay server's return, unpaid: the cart is cancelled and prepared again, back to the rates
        assertEquals("shippingMode", request("verify"));
        assertEquals(message("ERROR", "checkout.payment.error"), messages);
        // The cart gets a new validateUuid when prepared again, and its amount does not change.
        // Stock of 1003 drops by the cart's 2 only once, despite three preparations.
        assertNotEquals(validateUuid, visit.cart().getString("validateUuid"));
        assertEquals(finalPrice, payment.getCartAmount());
        assertEquals(before - 2, (long) visit.inRequest(MountedSite.SITE + "/home", () -> MountedSite.session().getNode(stock).getProperty("stock").getLong()));

        // With the cart page set to home, cancel ends the flow at end with no view and redirects
        // to home's live English URL.
        JCRNodeWrapper settings = MountedSite.site().getNode("store-settings");
        settings.setProperty("store:cartPage", MountedSite.session().getNode(MountedSite.SITE + "/home"));
        settings.getSession().save();
        assertEquals("", request("cancel"));
        assertEquals("end", execution.getOutcome().getId());
        assertEquals("/cms/render/live/en" + MountedSite.SITE + "/home.default.html", rc.getRedirect());
    }

    @Test
    public void checkoutRules() throws Exception {
        // edit mode: nothing computed
        mode = "edit";
        assertEquals("edit", start("store:checkout", "init"));
        assertEquals(0, messages.size());
        // nobody signed in
        mode = "live";
        // This test's visit has not signed in, so init reports a zero amount and a missing
        // connected user, in that order, yet still reaches shippingMode.
        assertEquals("shippingMode", start("store:checkout", "init"));
        assertEquals(Arrays.asList(message("ERROR", "checkout.calculate.transition.error.amount.zero").get(0),
                message("ERROR", "pay_connectedUser.required").get(0)), messages);

        // shipping to the US: Post rates do not go there, Courier does
        signUp("ben@example.com", "US", "US.NY");
        signInWithCart("ben@example.com", 1003, 1);
        assertEquals("shippingMode", start("store:checkout", "init"));
        assertEquals(0, messages.size());
        SelectShippingPriceModel shipping = flowVar("shipping");
        shipping.setShippingPricePath("post_-_standard");
        // Post keeps the flow on shippingMode with the international error, while the courier rate
        // is accepted and costs 2500.
        assertEquals("shippingMode", request("select"));
        assertEquals(message("ERROR", "checkout.select.shipping.price.error.shippingInternational.unauthorized"), messages);
        shipping.setShippingPricePath("courier_-_world");
        assertEquals("payment", request("select"));
        PaymentModel payment = flowVar("payment");
        assertEquals(2500, payment.getShippingAmount());
        // paid: the flow ends at the confirmation
        assertTrue(Pay.markPaid(payment.getTransaction_id()));
        assertEquals("confirmation", request("verify"));
    }

    @Test
    public void storeSiteSettingsFlow() throws Exception {
        templatePages("settings", "cart", "checkout", "search-results");
        String mount = MountedSite.site().getNode("cf-store-mount").getIdentifier();
        // Started at settings, the model is filled from the site's settings: base URL, store code
        // demo, tracking cookie name, threshold 5, FR, EUR and a cart page under commerce-parent.
        assertEquals("settings", start("store:storeSiteSettings", "settings"));
        StoreSiteModel model = flowVar("siteSettings");
        assertEquals(MountedSite.serverUrl() + " demo cf-tracking 5 FR EUR " + MountedSite.SITE + "/commerce-parent/cart",
                model.getBaseUrl() + " " + model.getStoreCode() + " " + model.getTrackingName() + " " + model.getOnlyXLeftThreshold()
                        + " " + model.getCountryCode() + " " + model.getCurrencyCode() + " " + model.getCartPage());
        // After the save, store:cartPage points at a page under the site's commerce-parent titled
        // cart like the template, and the store mount node is replaced, so its identifier changes.
        assertEquals("settings", request("save"));
        assertEquals(message("INFO", "store_storeSiteSettings.flow.settings.msg.success"), messages);
        JCRNodeWrapper cartPage = MountedSite.site().getNode("store-settings").getProperty("store:cartPage").getNode();
        assertEquals(MountedSite.SITE + "/commerce-parent/cart cart", cartPage.getPath() + " " + cartPage.getProperty("jcr:title").getString());
        assertNotEquals(mount, MountedSite.site().getNode("cf-store-mount").getIdentifier());

        // a store code the merchant account does not hold: nothing saved
        model.setStoreCode("other");
        assertEquals("settings", request("save"));
        assertEquals(message("ERROR", "pay_paySiteSettings.flow.settings.msg.warning.bad.store.code"), messages);
        assertEquals("demo", MountedSite.site().getNode("store-settings").getProperty("store:storeCode").getString());

        // the admin view: its signed link once the administration settings are saved
        assertEquals("admin", request("admin"));
        assertEquals(message("ERROR", "store_storeSiteSettings.flow.iframe.msg.error.site.is.not.storeSiteAdmin"), messages);
        // The signed link carries the current user's email and names, so these are set before
        // saving.
        JahiaUser user = MountedSite.session().getUser();
        user.setProperty("j:email", "ann@shop.example");
        user.setProperty("j:firstName", "Ann");
        user.setProperty("j:lastName", "Lee");
        StoreSiteAdminModel admin = flowVar("adminSettings");
        admin.setAdminUrl(MountedSite.serverUrl());
        // The secret is 16 bytes, which makes the AES key used below 128 bits.
        admin.setSecret("0123456789abcdef");
        assertEquals("admin", request("save"));
        assertEquals(message("INFO", "store_storeSiteSettings.flow.admin.msg.success"), messages);
        String url = (String) viewVar("adminLink");
        String prefix = MountedSite.serverUrl() + "/auth/signIn?data=";
        String suffix = "&targetUri=" + MountedSite.serverUrl() + "/partner/index?lang=en";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix));
        // Decrypting with the JDK's default AES transformation and the same secret turns the
        // URL-safe Base64 data parameter back into JSON, whose store and owner fields are checked.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        JSONObject signed = new JSONObject(new String(aes.doFinal(Base64.getUrlDecoder().decode(
                url.substring(prefix.length(), url.length() - suffix.length()))), "UTF-8"));
        assertEquals("shop demo ann@shop.example Ann Lee", signed.getString("storename") + " " + signed.getString("storecode") + " "
                + signed.getString("owneremail") + " " + signed.getString("ownerfirstname") + " " + signed.getString("ownerlastname"));
    }

    @Test
    public void paySiteSettingsFlow() throws Exception {
        // The pay flow's template pages include nested ones under my-account-parent.
        templatePages("login", "create-user", "email-validation", "my-account-parent/my-account", "my-account-parent/wishlists");
        String mount = MountedSite.site().getNode("cf-pay-mount").getIdentifier();
        assertEquals("settings", start("pay:paySiteSettings", "settings"));
        PaySiteModel model = flowVar("siteSettings");
        // The model is filled from the site's pay settings, including the merchant id, secret key,
        // session cookie name, bill page format, sender and my account page.
        assertEquals(MountedSite.serverUrl() + " M-DEMO demo-secret cf-pay-session A4 shop@localhost Shop " + MountedSite.SITE
                + "/commerce-parent/my-account-parent/my-account", model.getBaseUrl() + " " + model.getMerchantId() + " "
                + model.getSecretKey() + " " + model.getCookieSessionName() + " " + model.getBillPageFormat() + " "
                + model.getFromEmail() + " " + model.getFromName() + " " + model.getMyAccountPage());
        // After the save, pay:wishlistPage points at the wishlists page under the site's
        // commerce-parent, and the pay mount node is replaced.
        assertEquals("settings", request("save"));
        assertEquals(message("INFO", "pay_paySiteSettings.flow.settings.msg.success"), messages);
        assertEquals(MountedSite.SITE + "/commerce-parent/my-account-parent/wishlists",
                MountedSite.site().getNode("pay-settings").getProperty("pay:wishlistPage").getNode().getPath());
        assertNotEquals(mount, MountedSite.site().getNode("cf-pay-mount").getIdentifier());

        // Before an admin URL is saved the admin view has no link; after the save, adminLink and
        // profileLink point at the merchant page under that URL, the profile one with
        // profile=true, both in the request's language.
        assertEquals("admin", request("admin"));
        assertNull(viewVar("adminLink"));
        this.<PaySiteAdminModel>flowVar("adminSettings").setAdminUrl("http://pay.example/admin");
        assertEquals("admin", request("save"));
        assertEquals(message("INFO", "pay_paySiteSettings.flow.admin.msg.success"), messages);
        assertEquals(Arrays.asList("http://pay.example/admin/static/admin/html/merchant.html?lang=en",
                "http://pay.example/admin/static/admin/html/merchant.html?profile=true&lang=en"),
                Arrays.asList(viewVar("adminLink"), viewVar("profileLink")));
    }

    @Test
    public void flowsStartedFromTheirStartEndAtTheLicenceMessage() throws Exception {
        // Started from its own start state, each flow goes to licenseError, which is also its end
        // outcome, and that view's JSP shows the jcf.license.error key.
        for (String type : new String[] {"store:checkout", "store:storeSiteSettings", "pay:paySiteSettings"}) {
            assertEquals("licenseError", start(type, null));
            assertEquals("licenseError", execution.getOutcome().getId());
            assertTrue(IOUtils.toString(getClass().getResource("/" + folder + "licenseError.jsp"), "UTF-8").contains("jcf.license.error"));
        }
    }
}
