package com.jalsarex.jahia.webflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.webflow.handler.CheckoutHandler;
import com.jalsarex.jahia.webflow.handler.PaySiteSettingsHandler;
import com.jalsarex.jahia.webflow.handler.StoreSiteSettingsHandler;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;
import com.jalsarex.jahia.webflow.model.checkout.SelectShippingPriceModel;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteAdminModel;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteModel;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteAdminModel;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.crypto.spec.SecretKeySpec;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.usermanager.JahiaUser;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.binding.message.Message;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** The web-flow handlers (autowired as the flows create them), their methods called in flow order, one browser request per step. */
public class FlowHandlersTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources.commerce-factory", Locale.ENGLISH);

    private final StoreVisit visit = new StoreVisit();
    private RenderContext rc;
    private MockRequestContext flow;

    /** A request of the browser's visit on the home page in the given mode. */
    private <T> T step(String mode, Callable<T> body) throws Exception {
        rc = MountedSite.render(MountedSite.SITE + "/home");
        rc.setMode(mode);
        rc.setURLGenerator(new URLGenerator(rc, rc.getMainResource()));
        rc.getRequest().setAttribute("renderContext", rc);
        rc.getRequest().setAttribute("currentResource", rc.getMainResource());
        MockExternalContext ext = new MockExternalContext();
        ext.setNativeRequest(rc.getRequest());
        ext.setNativeResponse(rc.getResponse());
        flow = new MockRequestContext();
        flow.setExternalContext(ext);
        return visit.inRequest(rc, body);
    }

    private List<String> messages() {
        List<String> texts = new ArrayList<String>();
        for (Message m : flow.getMessageContext().getAllMessages()) {
            texts.add(m.getSeverity() + " " + m.getText());
        }
        return texts;
    }

    private static List<String> message(String severity, String code) {
        return Collections.singletonList(severity + " " + BUNDLE.getString(code));
    }

    private static <T> T bean(Class<T> handler) throws Exception {
        return MountedSite.module().getAutowireCapableBeanFactory().createBean(handler);
    }

    /** Signs the buyer in (payLogin action) and puts skus (sku id, quantity pairs) in the cart. */
    private void signInWithCart(String email, long... skuQuantities) throws Exception {
        visit.post("payLogin", MountedSite.SITE, "email", email, "password", "secret123");
        step("live", () -> {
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
        CheckoutHandler handler = bean(CheckoutHandler.class);
        PaymentModel payment = new PaymentModel();
        SelectShippingPriceModel shipping = new SelectShippingPriceModel();
        signInWithCart("jane@example.com", 1003, 2, 1001, 1);
        long finalPrice = visit.cart().getLong("finalPrice");

        assertEquals("shippingMode", step("live", () -> handler.initWebflow(flow.getExternalContext(), flow.getMessageContext(), payment)));
        assertEquals(0, messages().size());
        assertEquals(finalPrice, payment.getCartAmount());
        TransactionInfos infos = (TransactionInfos) visit.session().getAttribute("__cf_transaction_infos");
        JSONObject prepared = visit.cart();
        String validateUuid = prepared.getString("validateUuid");
        assertFalse(validateUuid.isEmpty());
        assertTrue(infos.isSuccess());
        assertEquals(prepared.getString("id"), infos.getCartKeys());

        shipping.setShippingPricePath("post_-_standard");
        assertEquals("success", step("live", () -> handler.selectPriceMode(flow.getExternalContext(), flow.getMessageContext(), payment, shipping)));
        assertEquals(490 + 100 * 3, payment.getShippingAmount());

        assertEquals("success", step("live", () -> handler.initPayment(flow.getExternalContext(), flow.getMessageContext(), payment)));
        assertEquals(MountedSite.serverUrl() + "/api/pay/transaction/submit/" + visit.cookie("cf-pay-session"),
                payment.getTransactionSubmitUrl());
        assertTrue(payment.getTransaction_id().length() > 0);

        // the pay stand-in answers unpaid: the cart is cancelled and prepared again
        assertEquals("error", step("live", () -> handler.verifyPayment(flow.getExternalContext(), flow.getMessageContext(), payment)));
        assertEquals(message("ERROR", "checkout.payment.error"), messages());
        String again = visit.cart().getString("validateUuid");
        assertFalse(again.isEmpty());
        assertNotEquals(validateUuid, again);
        assertEquals(finalPrice, payment.getCartAmount());
        assertTrue(((TransactionInfos) visit.session().getAttribute("__cf_transaction_infos")).isSuccess());

        JCRNodeWrapper settings = MountedSite.site().getNode("store-settings");
        settings.setProperty("store:cartPage", MountedSite.session().getNode(MountedSite.SITE + "/home"));
        settings.getSession().save();
        assertEquals("end", step("live", () -> handler.cancelCheckout(flow.getExternalContext(), flow.getMessageContext(), payment)));
        assertEquals("/cms/render/live/en" + MountedSite.SITE + "/home.default.html", rc.getRedirect());
    }

    @Test
    public void checkoutRules() throws Exception {
        CheckoutHandler handler = bean(CheckoutHandler.class);
        PaymentModel payment = new PaymentModel();
        Callable<String> init = () -> handler.initWebflow(flow.getExternalContext(), flow.getMessageContext(), payment);
        // edit mode: nothing computed
        assertEquals("edit", step("edit", init));
        assertEquals(0, messages().size());
        // nobody signed in
        assertEquals("shippingMode", step("live", init));
        assertEquals(Arrays.asList(message("ERROR", "checkout.calculate.transition.error.amount.zero").get(0),
                message("ERROR", "pay_connectedUser.required").get(0)), messages());
        assertNull(visit.session().getAttribute("__cf_transaction_infos"));

        // shipping to the US: Post rates do not go there, Courier does
        signUp("ben@example.com", "US", "US.NY");
        signInWithCart("ben@example.com", 1003, 1);
        assertEquals("shippingMode", step("live", init));
        assertEquals(0, messages().size());
        SelectShippingPriceModel shipping = new SelectShippingPriceModel();
        Callable<String> select = () -> handler.selectPriceMode(flow.getExternalContext(), flow.getMessageContext(), payment, shipping);
        shipping.setShippingPricePath("post_-_standard");
        assertEquals("error", step("live", select));
        assertEquals(message("ERROR", "checkout.select.shipping.price.error.shippingInternational.unauthorized"), messages());
        shipping.setShippingPricePath("courier_-_world");
        assertEquals("success", step("live", select));
        assertEquals(2500, payment.getShippingAmount());
    }

    @Test
    public void storeSiteSettingsFlow() throws Exception {
        StoreSiteSettingsHandler handler = bean(StoreSiteSettingsHandler.class);
        StoreSiteModel model = new StoreSiteModel();
        templatePages("settings", "cart", "checkout", "search-results");
        step("live", () -> {
            handler.initSettingsModel(rc, flow.getMessageContext(), model);
            return null;
        });
        assertEquals(MountedSite.serverUrl() + " demo cf-tracking 5 FR EUR " + MountedSite.SITE + "/commerce-parent/cart",
                model.getBaseUrl() + " " + model.getStoreCode() + " " + model.getTrackingName() + " " + model.getOnlyXLeftThreshold()
                        + " " + model.getCountryCode() + " " + model.getCurrencyCode() + " " + model.getCartPage());
        assertEquals("success", step("live", () -> handler.saveSettings(rc, flow.getMessageContext(), model)));
        assertEquals(message("INFO", "store_storeSiteSettings.flow.settings.msg.success"), messages());
        JCRNodeWrapper cartPage = MountedSite.site().getNode("store-settings").getProperty("store:cartPage").getNode();
        assertEquals(MountedSite.SITE + "/commerce-parent/cart cart", cartPage.getPath() + " " + cartPage.getProperty("jcr:title").getString());
        assertTrue(MountedSite.site().hasNode("cf-store-mount"));

        // a store code the merchant account does not hold: nothing saved
        model.setStoreCode("other");
        assertEquals("error", step("live", () -> handler.saveSettings(rc, flow.getMessageContext(), model)));
        assertEquals(message("ERROR", "pay_paySiteSettings.flow.settings.msg.warning.bad.store.code"), messages());
        assertEquals("demo", MountedSite.site().getNode("store-settings").getProperty("store:storeCode").getString());
    }

    @Test
    public void storeAdminSettingsAndSignedLink() throws Exception {
        StoreSiteSettingsHandler handler = bean(StoreSiteSettingsHandler.class);
        StoreSiteAdminModel admin = new StoreSiteAdminModel();
        admin.setAdminUrl("http://localhost:1");
        admin.setSecret("0123456789abcdef");
        Callable<Object> save = () -> {
            handler.saveAdmin(rc, flow.getMessageContext(), admin);
            return null;
        };
        // the admin server does not answer the signed link: nothing saved
        step("live", save);
        assertEquals(message("ERROR", "store_storeSiteSettings.flow.admin.connection.error"), messages());
        MountedSite.session().refresh(false);

        JahiaUser user = MountedSite.session().getUser();
        user.setProperty("j:email", "ann@shop.example");
        user.setProperty("j:firstName", "Ann");
        user.setProperty("j:lastName", "Lee");
        admin.setAdminUrl(MountedSite.serverUrl());
        step("live", save);
        assertEquals(message("INFO", "store_storeSiteSettings.flow.admin.msg.success"), messages());
        StoreSiteAdminModel loaded = new StoreSiteAdminModel();
        String url = step("live", () -> {
            handler.initAdminModel(rc, flow.getMessageContext(), loaded);
            return handler.buildIFrameUrl(rc, flow.getMessageContext());
        });
        assertEquals(MountedSite.serverUrl() + " 0123456789abcdef", loaded.getAdminUrl() + " " + loaded.getSecret());
        String prefix = MountedSite.serverUrl() + "/auth/signIn?data=";
        String suffix = "&targetUri=" + MountedSite.serverUrl() + "/partner/index?lang=en";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix));
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        JSONObject signed = new JSONObject(new String(aes.doFinal(Base64.getUrlDecoder().decode(
                url.substring(prefix.length(), url.length() - suffix.length()))), "UTF-8"));
        assertEquals("shop demo ann@shop.example Ann Lee", signed.getString("storename") + " " + signed.getString("storecode") + " "
                + signed.getString("owneremail") + " " + signed.getString("ownerfirstname") + " " + signed.getString("ownerlastname"));
    }

    @Test
    public void paySiteSettingsFlow() throws Exception {
        PaySiteSettingsHandler handler = bean(PaySiteSettingsHandler.class);
        PaySiteModel model = new PaySiteModel();
        PaySiteAdminModel admin = new PaySiteAdminModel();
        templatePages("login", "create-user", "email-validation", "my-account-parent/my-account", "my-account-parent/wishlists");
        List<String> links = new ArrayList<String>();
        step("live", () -> {
            handler.initSettingsModel(rc, flow.getMessageContext(), model);
            return links.add(handler.buildIFrameUrl(rc, flow.getMessageContext()));
        });
        assertEquals(MountedSite.serverUrl() + " M-DEMO demo-secret cf-pay-session A4 shop@localhost Shop " + MountedSite.SITE
                + "/commerce-parent/my-account-parent/my-account", model.getBaseUrl() + " " + model.getMerchantId() + " "
                + model.getSecretKey() + " " + model.getCookieSessionName() + " " + model.getBillPageFormat() + " "
                + model.getFromEmail() + " " + model.getFromName() + " " + model.getMyAccountPage());
        assertEquals(message("ERROR", "pay_paySiteSettings.flow.iframe.msg.error.site.is.not.paySiteAdmin"), messages());

        step("live", () -> {
            handler.saveSettings(rc, flow.getMessageContext(), model);
            return null;
        });
        assertEquals(message("INFO", "pay_paySiteSettings.flow.settings.msg.success"), messages());
        assertEquals(MountedSite.SITE + "/commerce-parent/my-account-parent/wishlists",
                MountedSite.site().getNode("pay-settings").getProperty("pay:wishlistPage").getNode().getPath());
        assertTrue(MountedSite.site().hasNode("cf-pay-mount"));

        admin.setAdminUrl("http://pay.example/admin");
        step("live", () -> {
            handler.saveAdmin(rc, flow.getMessageContext(), admin);
            PaySiteAdminModel loaded = new PaySiteAdminModel();
            handler.initAdminModel(rc, flow.getMessageContext(), loaded);
            links.add(loaded.getAdminUrl());
            links.add(handler.buildIFrameUrl(rc, flow.getMessageContext()));
            return links.add(handler.buildProfilUrl(rc, flow.getMessageContext()));
        });
        assertEquals(Arrays.asList(null, "http://pay.example/admin", "http://pay.example/admin/static/admin/html/merchant.html?lang=en",
                "http://pay.example/admin/static/admin/html/merchant.html?profile=true&lang=en"), links);
        assertEquals(message("INFO", "pay_paySiteSettings.flow.admin.msg.success"), messages());
    }
}
