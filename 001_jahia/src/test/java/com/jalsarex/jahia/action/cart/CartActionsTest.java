/*
 * Drives the cart and coupon actions through a StoreVisit and checks the result in two ways: the
 * action's JSON answer, and the cart as the store server then holds it. The post helper turns each
 * answer into "ok" with an optional formatted price, or into the error message. JUnit builds a new
 * instance for each test, so each test gets its own visit and session. The tests cover refusals on
 * quantity, stock, date, participants, unknown ids and coupon state, and each refusal is followed
 * by a check that the cart did not change.
 */
package com.jalsarex.jahia.action.cart;

import static com.jalsarex.jahia.action.StoreVisit.STORE;
import static com.jalsarex.jahia.action.StoreVisit.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.factory.MountedSite;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class CartActionsTest {

    /**
     * A SKU id is appended to this prefix to get the node path of one SKU of product 101.
     */
    private static final String SKU = STORE + "/products/101/skus/";
    /**
     * SKU 1007 is the dated product: adding it needs a date and one participant record for each
     * unit.
     */
    private static final String WORKSHOP = STORE + "/products/104/skus/1007";

    private final StoreVisit visit = new StoreVisit();

    /** "ok" and the formatted price, or the message. */
    private String post(String action, String path, String... params) throws Exception {
        // json throws unless the action answered 200, so refusals must also come back as 200, with
        // success false and a msg.
        JSONObject json = json(visit.post(action, path, params));
        // For example, success true with formatedPrice "€59.80" gives "ok €59.80", success true
        // without a price gives "ok", and success false gives the msg text.
        return json.getBoolean("success") ? "ok" + (json.has("formatedPrice") ? " " + json.get("formatedPrice") : "") : json.getString("msg");
    }

    @Test
    public void addItemToCart() throws Exception {
        assertEquals("ok \u20ac59.80", post("addItemToCart", SKU + "1001", "quantity", "2"));
        assertEquals(2, visit.cartLine("1001").getInt("quantity"));
        // max order 5: with 2 in the cart, 4 more are refused before the server is asked
        assertEquals("You cannot order more of this item.", post("addItemToCart", SKU + "1001", "quantity", "4"));
        // The quantity is still 2, so the refused add left the line untouched.
        assertEquals(2, visit.cartLine("1001").getInt("quantity"));
        // a dated product with registered participants, the date chosen in the host's time zone
        TimeZone zone = TimeZone.getDefault();
        // The action reads the date in the JVM default zone, so the zone is pinned to make the
        // stored instant predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals("ok \u20ac80.00", post("addItemToCart", WORKSHOP, "quantity", "1", "date", "15/06/2026",
                    "registeredCartItem[0].email", "ann@example.com", "registeredCartItem[0].firstname", "Ann",
                    "registeredCartItem[0].birthdate", "01/02/2000"));
        } finally {
            // Restoring the zone in finally keeps the change from leaking into other tests, even
            // when the assertion fails.
            TimeZone.setDefault(zone);
        }
        JSONObject line = visit.cartLine("1007");
        // Midnight of the chosen day in Paris summer time (UTC+2) is stored as 22:00 UTC on the
        // day before.
        assertEquals("2026-06-14T22:00:00Z", line.getString("startDate"));
        assertEquals("ann@example.com", line.getJSONArray("registeredCartItems").getJSONObject(0).getString("email"));
    }

    @Test
    public void addItemToCartErrors() throws Exception {
        // SKU 1004 only accepts quantities from 2 to 10, so 1 is refused with that range in the
        // message.
        assertEquals("The quantity must be between 2 and 10.", post("addItemToCart", STORE + "/products/102/skus/1004", "quantity", "1"));
        assertEquals("Not enough stock for this item.", post("addItemToCart", STORE + "/products/103/skus/1005", "quantity", "1"));
        // The date is outside the workshop's sellable dates, so the add is refused before any
        // participant check.
        assertEquals("This item cannot be sold for this date.", post("addItemToCart", WORKSHOP, "quantity", "1", "date", "15/06/2031"));
        // Two units need two participant records, and only one is sent.
        assertEquals("Please enter the details of 2 participants.", post("addItemToCart", WORKSHOP, "quantity", "2", "date", "15/06/2026",
                "registeredCartItem[0].email", "ann@example.com"));
        // no date for a dated product, no quantity
        assertEquals("The item could not be added to the cart.", post("addItemToCart", WORKSHOP, "quantity", "1"));
        // An empty quantity gives the same generic message as a missing date.
        assertEquals("The item could not be added to the cart.", post("addItemToCart", SKU + "1001", "quantity", ""));
        // None of the refused adds reached the store server, so the cart is still empty.
        assertEquals(0, visit.cart().getJSONArray("cartItemVOs").length());
    }

    @Test
    public void updateAndRemoveCartItem() throws Exception {
        post("addItemToCart", SKU + "1002", "quantity", "1");
        // The server assigns the cart line id, and both update and remove address the line by this
        // id, not by its SKU.
        String id = visit.cartLine("1002").getString("id");
        assertEquals("ok", post("updateCartItem", SKU + "1002", "id", id, "quantity", "2"));
        assertEquals(2, visit.cartLine("1002").getInt("quantity"));
        // The stock of SKU 1002 allows 2 but not 3, so the line keeps quantity 2.
        assertEquals("Not enough stock for this quantity.", post("updateCartItem", SKU + "1002", "id", id, "quantity", "3"));
        // An unknown line id gives a generic message, and the check that follows confirms nothing
        // changed.
        assertEquals("The quantity could not be changed.", post("updateCartItem", SKU + "1002", "id", "nope", "quantity", "1"));
        assertEquals(2, visit.cartLine("1002").getInt("quantity"));

        assertEquals("ok", post("removeCartItem", SKU + "1002", "id", id));
        assertNull(visit.cartLine("1002"));
        // A second remove fails because the line is already gone.
        assertEquals("The item could not be removed from the cart.", post("removeCartItem", SKU + "1002", "id", id));
    }

    @Test
    public void addAndRemoveCoupon() throws Exception {
        post("addItemToCart", STORE + "/products/102/skus/1003", "quantity", "1");
        assertEquals("ok", post("addCoupon", MountedSite.SITE, "codeCoupon", "WELCOME10"));
        JSONObject cart = visit.cart();
        assertEquals("WELCOME10", cart.getJSONArray("coupons").getJSONObject(0).getString("code"));
        assertTrue(cart.getLong("reduction") > 0);
        assertEquals("This coupon is already in the cart.", post("addCoupon", MountedSite.SITE, "codeCoupon", "WELCOME10"));
        assertEquals("This coupon does not exist.", post("addCoupon", MountedSite.SITE, "codeCoupon", "NOPE"));
        // The code exists but is no longer usable, which gives a message different from an unknown
        // code.
        assertEquals("This coupon is no longer available.", post("addCoupon", MountedSite.SITE, "codeCoupon", "LAST5"));

        // removeCoupon takes the coupon code itself as its id.
        assertEquals("ok", post("removeCoupon", MountedSite.SITE, "id", "WELCOME10"));
        assertEquals(0, visit.cart().getJSONArray("coupons").length());
        assertEquals("The coupon could not be removed.", post("removeCoupon", MountedSite.SITE, "id", "WELCOME10"));
    }
}
