/*
 * A commerce event that also carries a JSON cart and a locale. The constructor passes the site,
 * the request and both paths up to CommerceEvent, and keeps the cart and locale for its own
 * getters.
 */
package com.jalsarex.jahia.event;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PurchaseEvent extends CommerceEvent {

    private JSONObject cart;
    private Locale locale;
    public PurchaseEvent(Object source, String site, Locale locale, JSONObject cart, String payPath, String storePath, HttpServletRequest request) {
        super(source, site, request, payPath, storePath);
        this.cart = cart;
        this.locale = locale;
    }

    public JSONObject getCart() {
        return cart;
    }
    public Locale getLocale() {
        return locale;
    }
}
