package com.jalsarex.jahia.cookie;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.Cookie;

/**
 * <p>
 * Cookie model. In order to follow changes, this class keeps an indicator which indicate is the
 * cookie has already been sent to the client's browser.
 * </p>
 */
public class CookieContent implements Serializable {

    /* The cookie. */
    private Cookie cookie;

    /* Indicate if the cookie has already been sent to the client's browser. */
    private boolean sentToClient;

    /**
     * <p>
     * Creates a new cookie content object. This object contains a web client cookie object.
     * </p>
     * 
     * @param cookie
     *            a web client cookie
     */
    public CookieContent(Cookie cookie) {
        this.cookie = cookie;
        // New content always starts as unsent, so the next send to the client includes it.
        this.sentToClient = false;
    }

    /**
     * <p>
     * Indicate if the other cookie differs from this cookie content.
     * </p>
     * 
     * @param otherCookie
     *            another web client cookie content
     * 
     * @return true if the other cookie value or expiry date has changed, false otherwise.
     */
    public boolean hasChanged(Cookie otherCookie) {
        // With no cookie held, any non-null other cookie counts as a change.
        if (this.cookie == null) {
            return otherCookie != null;
        }

        return hasValueChanged(otherCookie) || hasExpiryDateChanged(otherCookie);
    }

    /* Perform the comparison of the cookie value. */
    private boolean hasValueChanged(Cookie otherCookie) {
        // StringUtils.equals treats two null values as equal.
        return !StringUtils.equals(this.cookie.getValue(), otherCookie.getValue());
    }

    /* Indicate if the other cookie's expiry date has changed */
    private boolean hasExpiryDateChanged(Cookie otherCookie) {
        // Both dates null means unchanged, and exactly one null means changed. Otherwise the dates
        // are compared to the millisecond.
        return this.cookie.getExpiryDate() == null ? otherCookie.getExpiryDate() != null : otherCookie.getExpiryDate() == null
          || this.cookie.getExpiryDate().getTime() != otherCookie.getExpiryDate().getTime();
    }

    /**
     * <p>
     * Get the cookie content.
     * </p>
     * 
     * @return a web client cookie
     */
    public Cookie getCookie() {
        return cookie;
    }

    /**
     * <p>
     * Indicate if the cookie has already been send to the browser.
     * </p>
     * 
     * @return true if the cookie has already been send to the browser, false otherwise
     */
    public boolean isSentToClient() {
        return sentToClient;
    }

    /**
     * <p>
     * Indicate that the cookie has been sent to the client.
     * </p>
     * 
     * @param sentToClient
     *            true if the cookie has already been send to the browser, false otherwise
     */
    public void setSentToClient(boolean sentToClient) {
        this.sentToClient = sentToClient;
    }

    @Override
    public String toString() {
        return "CookieContent{" + "cookie=" + cookie + ", sentToClient=" + sentToClient + '}';
    }
}
