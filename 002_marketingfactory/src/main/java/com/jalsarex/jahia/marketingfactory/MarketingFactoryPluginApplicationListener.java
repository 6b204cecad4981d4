/*
 * Turns commerce login and purchase events into context-server events and posts them to the site's
 * event collector. onApplicationEvent looks up the site's ContextServerSettings, builds a
 * CustomItem target with a property map for each event, wraps the events in one
 * EventsCollectorRequest and hands it to sendEvent. Purchase handling also reads product nodes
 * from the live JCR workspace to add brand and category data. sendEvent serializes the request to
 * JSON and posts it without waiting for the answer, using a new HTTP client per call that is
 * closed from the completion callbacks.
 */
package com.jalsarex.jahia.marketingfactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsarex.jahia.event.CommerceEvent;
import com.jalsarex.jahia.event.CommerceLoginEvent;
import com.jalsarex.jahia.event.PurchaseEvent;
import com.jalsarex.jahia.util.CFRequestContext;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jahia.modules.marketingfactory.admin.ContextServerSettings;
import org.jahia.modules.marketingfactory.admin.ContextServerSettingsService;
import org.jahia.modules.marketingfactory.filter.ContextServerScriptFilter;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRSessionWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oasis_open.contextserver.api.CustomItem;
import org.oasis_open.contextserver.api.Event;
import org.oasis_open.contextserver.api.EventsCollectorRequest;
import org.oasis_open.contextserver.api.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * Forwards commerce login and purchase events to the context server's event collector.
 */
public class MarketingFactoryPluginApplicationListener implements ApplicationListener<CommerceEvent> {

    private static transient Logger logger = LoggerFactory.getLogger(MarketingFactoryPluginApplicationListener.class);

    /**
     * Source of per-site context-server settings; it must be set through the setter before any
     * event arrives, otherwise onApplicationEvent fails on a null reference.
     */
    private ContextServerSettingsService contextServerSettingsService;

    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    /**
     * Only CommerceLoginEvent and PurchaseEvent produce a request; any other CommerceEvent falls
     * through both branches and nothing is sent.
     */
    @Override
    public void onApplicationEvent(final CommerceEvent event) {

        // Settings are looked up again for the event's site on every event, not cached here.
        ContextServerSettings settings = contextServerSettingsService.getSettings(event.getSite());

        // A site without settings gets no tracking: the event is dropped silently.
        if (settings != null) {
            try {
                if (event instanceof CommerceLoginEvent) {
                    JSONObject userInfo = ((CommerceLoginEvent) event).getUserInfo();

                    CustomItem target = new CustomItem();
                    // uuid, email, firstName, lastName, country.name and birthDate are required: a
                    // missing one throws JSONException, caught at the end of the method, so no
                    // login event is sent.
                    target.setItemId(userInfo.getString("uuid"));
                    target.setItemType("jalsarexUser");

                    Map<String,Object> eventProperties = new HashMap<String, Object>();

                    eventProperties.put("email", userInfo.getString("email"));
                    eventProperties.put("firstName", userInfo.getString("firstName"));
                    eventProperties.put("lastName", userInfo.getString("lastName"));
                    eventProperties.put("countryName", userInfo.getJSONObject("country").getString("name"));
                    eventProperties.put("birthDate", userInfo.getString("birthDate"));

                    // The address block is optional; if any address field is missing, the
                    // exception is swallowed and none of address, city, zipCode or the address
                    // country are stored, while the properties set earlier stay.
                    try {
                        JSONObject address = userInfo.getJSONObject("address");
                        // admin1 loses its country prefix, e.g. admin1 "FR.IDF" with country "FR"
                        // gives "IDF"; if that prefix is absent, substringAfter yields an empty
                        // string. The seven parts are joined with " \n".
                        eventProperties.put("address", StringUtils.join(Arrays.asList(
                                new String[] {
                                        address.getString("road"),
                                        address.getString("road2"),
                                        address.getString("extra"),
                                        address.getString("zipCode"),
                                        address.getString("city"),
                                        StringUtils.substringAfter(address.getString("admin1"), address.getString("country") + "."),
                                        address.getString("country")
                                }), " \n"));
                        eventProperties.put("city", address.getString("city"));
                        eventProperties.put("zipCode", address.getString("zipCode"));
                        // Replaces the countryName taken from country.name with the address's
                        // country value.
                        eventProperties.put("countryName", address.getString("country"));
                    } catch (JSONException e) {
                    }

                    // Each active shipping address overwrites phoneNumber, so the last active one
                    // wins; a malformed entry stops the loop but keeps what was already stored.
                    try {
                        JSONArray shippingAddresses = userInfo.getJSONArray("shippingAddresses");
                        for (int i = 0; i < shippingAddresses.length(); i++) {
                            JSONObject shippingAddress = shippingAddresses.getJSONObject(i);
                            if (shippingAddress.getBoolean("active")) {
                                eventProperties.put("phoneNumber", shippingAddress.getJSONObject("address").getJSONObject("telephone").getString("phone"));
                            }
                        }
                    } catch (JSONException e) {
                    }

                    target.setProperties(eventProperties);

                    // The profile is built with an empty id and the scope comes from the site
                    // settings; the request carries just this one event.
                    Event wemLoginEvent = new Event("commerceLogin", null, new Profile(""), settings.getContextServerScope(), null, target, new Date());

                    EventsCollectorRequest eventCollectorRequest = new EventsCollectorRequest();
                    eventCollectorRequest.setEvents(Arrays.asList(wemLoginEvent));

                    sendEvent(event, settings, eventCollectorRequest);
                } else if (event instanceof PurchaseEvent) {
                    // The cart must hold a cartItemVOs array and a validateUuid string, else
                    // JSONException ends processing with nothing sent.
                    PurchaseEvent purchaseEvent = (PurchaseEvent) event;
                    final JSONObject cart = purchaseEvent.getCart();
                    List<Event> events = new ArrayList<Event>();

                    // Products are read from the live workspace in the purchase locale, under
                    // storePath/products/productId.
                    JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live", purchaseEvent.getLocale());
                    // Each cart line becomes one commerceProductPurchase event; a product node
                    // that cannot be found throws RepositoryException, which aborts the whole
                    // batch.
                    JSONArray items = cart.getJSONArray("cartItemVOs");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        CustomItem target = new CustomItem();
                        String productId = item.getString("productId");
                        target.setItemId(productId);
                        target.setItemType("jalsarexProduct");

                        Map<String,Object> targetProperties = getProperties(item);
                        JCRNodeWrapper product = session.getNode(event.getStorePath() + "/products/" + productId);

                        // brand and category are reference properties; getNode follows them to
                        // read the referenced node's name or path.
                        if (product.hasProperty("brand")) {
                            targetProperties.put("brandName", product.getProperty("brand").getNode().getProperty("name").getString());
                        }
                        if (product.hasProperty("category")) {
                            targetProperties.put("categoryPath", product.getProperty("category").getNode().getProperty("path").getString());
                        }

                        // Currency code and rate are read from the request context for each line
                        // and stored with the item.
                        targetProperties.put("currencyCode", CFRequestContext.getCurrencyCode());
                        targetProperties.put("currencyRate", CFRequestContext.getCurrencyRate());
                        target.setProperties(targetProperties);

                        events.add(new Event("commerceProductPurchase", null, new Profile(""), settings.getContextServerScope(), null, target, new Date()));
                    }

                    // The cart-level commerceTransaction event is appended last, after all product
                    // events, and keyed by the cart's validateUuid.
                    CustomItem target = new CustomItem();
                    String cartId = cart.getString("validateUuid");
                    target.setItemId(cartId);
                    target.setItemType("jalsarexCart");

                    Map<String,Object> targetProperties = getProperties(cart);

                    target.setProperties(targetProperties);

                    events.add(new Event("commerceTransaction", null, new Profile(""), settings.getContextServerScope(), null, target, new Date()));

                    EventsCollectorRequest eventCollectorRequest = new EventsCollectorRequest();
                    eventCollectorRequest.setEvents(events);

                    sendEvent(event, settings, eventCollectorRequest);

                }
            } catch (JsonProcessingException e) {
                // Each failure is logged and swallowed so the publishing code is not interrupted;
                // since these are thrown before the post is executed, nothing is sent.
                logger.error(e.getMessage(), e);
            } catch (JSONException e) {
                logger.error(e.getMessage(), e);
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Copies only top-level String and Integer values; nested objects, arrays, booleans and other
     * number types are skipped. E.g. {"id":"c1","qty":2,"total":9.5} with 9.5 held as a Double
     * yields {id=c1, qty=2}.
     */
    private Map<String, Object> getProperties(JSONObject item) throws JSONException {
        Map<String,Object> targetProperties = new HashMap<String, Object>();

        Iterator keys = item.keys();

        while (keys.hasNext()) {
            String next = keys.next().toString();
            Object value = item.get(next);
            if (value instanceof String | value instanceof Integer) {
                targetProperties.put(next, value);
            }
        }
        return targetProperties;
    }

    /**
     * Returns as soon as the post is queued; the result only reaches the callbacks. The URL is the
     * public context-server URL plus /eventcollector with the session id taken from the event's
     * request, and the site's key goes in the X-Unomi-Peer header.
     */
    private void sendEvent(CommerceEvent event, ContextServerSettings settings, EventsCollectorRequest eventCollectorRequest) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        String req = mapper.writeValueAsString(eventCollectorRequest);
        // A fresh client per call; it belongs to this request alone and is closed by whichever
        // callback fires.
        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        asyncHttpClient.preparePost(settings.getContextServerPublicUrl() + "/eventcollector?sessionId=" + ContextServerScriptFilter.getSessionId(event.getRequest()))
                .setHeader("Content-Type", "application/json")
                .setHeader("X-Unomi-Peer", settings.getUnomiKey())
                .setBody(req)
                .execute(new AsyncCompletionHandler<Response>() {
                    // Runs once the collector has answered, whatever the status code.
                    @Override
                    public Response onCompleted(Response response) throws Exception {
                        if (logger.isDebugEnabled() && response.getStatusCode() == HttpServletResponse.SC_OK) {
                        }

                        // close the client outside of the completion callback
                        new Thread() {
                            public void run() {
                                asyncHttpClient.close();
                            }
                        }.start();

                        return response;
                    }

                    // Runs when the post fails instead of completing.
                    @Override
                    public void onThrowable(Throwable t) {
                        super.onThrowable(t);

                        // close the client outside of the callback when the post fails too
                        new Thread() {
                            public void run() {
                                asyncHttpClient.close();
                            }
                        }.start();
                    }
                });
    }

}
