package com.jalsarex.jahia.action;

import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.client.cart.cmd.PreparePaymentRequest;
import com.jalsarex.jahia.client.transaction.TransactionClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.Cookie;

import org.jahia.bin.ActionResult;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.templates.ModuleRegistry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** One browser on the mounted site: its HTTP session and cookies carried from request to request. */
public class StoreVisit {

    public static final String STORE = MountedSite.SITE + "/cf-store";

    private final MockHttpSession session = new MockHttpSession();
    private final Map<String, Cookie> cookies = new HashMap<String, Cookie>();
    private MockHttpServletResponse response;

    /** Posts to the action on the node at path, as the host does inside the module's servlet filter. */
    public ActionResult post(final String action, final String path, String... params) throws Exception {
        final RenderContext rc = MountedSite.render(MountedSite.SITE);
        final MockHttpServletRequest req = (MockHttpServletRequest) rc.getRequest();
        req.setMethod("POST");
        final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], new ArrayList<String>(Arrays.asList(params[i + 1])));
            req.addParameter(params[i], params[i + 1]);
        }
        return inRequest(rc, () -> {
            // the host resolves the resource inside the request, where the connected user is known
            rc.setMainResource(new Resource(MountedSite.session().getNode(path), "html", null, Locale.ENGLISH));
            return ModuleRegistry.getAction(action).doExecute(req, rc, rc.getMainResource(), MountedSite.session(), map, null);
        });
    }

    /** Runs body in a request on the node at path. */
    public <T> T inRequest(String path, Callable<T> body) throws Exception {
        return inRequest(MountedSite.render(path), body);
    }

    /** Runs body in the request of rc. */
    public <T> T inRequest(RenderContext rc, Callable<T> body) throws Exception {
        MockHttpServletRequest req = (MockHttpServletRequest) rc.getRequest();
        req.setSession(session);
        req.setRequestedSessionId(session.getId());
        req.setCookies(cookies.values().toArray(new Cookie[0]));
        try {
            return MountedSite.inRequest(rc, body);
        } finally {
            response = (MockHttpServletResponse) rc.getResponse();
            for (Cookie c : response.getCookies()) {
                cookies.put(c.getName(), c);
            }
        }
    }

    /** The visitor's cart as the store server holds it. */
    public JSONObject cart() throws Exception {
        return inRequest(MountedSite.SITE, () -> (JSONObject) CartClient.getCart(MountedSite.store()).getValue());
    }

    /** The cart line of the SKU, or null. */
    public JSONObject cartLine(String skuId) throws Exception {
        JSONArray items = cart().getJSONArray("cartItemVOs");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("skuId").equals(skuId)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    public MockHttpSession session() {
        return session;
    }

    /** The value of the browser's cookie. */
    public String cookie(String name) {
        return cookies.get(name).getValue();
    }

    /** Gives the browser a cookie, as if a server had set it. */
    public void setCookie(String name, String value) {
        cookies.put(name, new Cookie(name, value));
    }

    /** The response of the last request. */
    public MockHttpServletResponse response() {
        return response;
    }

    /** A cart line to add: quantity of the SKU. */
    public static AddItemToCartCommand item(long sku, int quantity) {
        AddItemToCartCommand cmd = new AddItemToCartCommand();
        cmd.setSkuId(sku);
        cmd.setQuantity(quantity);
        return cmd;
    }

    /**
     * In a request: prepares the visitor's cart for payment in France in euros, as checkout does, and opens its transaction
     * on the pay server; answers the transaction id.
     */
    public static String openTransaction(String buyer) throws Exception {
        PreparePaymentRequest prepare = new PreparePaymentRequest();
        prepare.setCountry("FR");
        prepare.setCurrency("EUR");
        prepare.setBuyer(buyer);
        JsonSource prepared = CartClient.prepareCartBeforePayment(MountedSite.store(), prepare);
        TransactionInfos infos = new TransactionInfos();
        infos.setCurrencyCode("EUR");
        infos.setCurrencyRate(1);
        infos.setTransactionExtra(prepared.get("transactionExtra").getString());
        CFRequestContext.setTransactionInfos(infos);
        PaymentModel payment = new PaymentModel();
        payment.setCartAmount(prepared.get("amount").getLong());
        return TransactionClient.initTransaction(MountedSite.pay(), payment);
    }

    /** The JSON answer, after checking the action answered 200. */
    public static JSONObject json(ActionResult result) {
        if (result.getResultCode() != 200) {
            throw new AssertionError("code " + result.getResultCode());
        }
        return result.getJson();
    }
}
