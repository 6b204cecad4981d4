/*
 * Tests the wishlist actions end to end through a StoreVisit, which posts actions as a browser
 * would and returns their JSON answers. A test logs in through payLogin, adds a brand, a category
 * and SKU items, and then checks that the user's wishlist node in the mounted store tree gains or
 * loses the created entries. The post helper turns each answer into one comparable string. The
 * wishes helper reads the repository inside a request, so the connected user's wishlist is
 * visible, and addItem diffs two such reads to find the path of the new item.
 */
package com.jalsarex.jahia.action.wishlist;

import static com.jalsarex.jahia.action.StoreVisit.STORE;
import static com.jalsarex.jahia.action.StoreVisit.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.factory.MountedSite;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;

import org.jahia.services.content.JCRNodeWrapper;
import org.json.JSONObject;
import org.junit.Test;

public class WishlistActionsTest {

    /**
     * SKU 1001 of product 101; the cart line checked after a move is looked up by this same id,
     * "1001".
     */
    private static final String SKU = STORE + "/products/101/skus/1001";

    /**
     * JUnit builds a new test instance for each test method, so each test starts from its own
     * StoreVisit; wishlistRules relies on that for its checks made before login().
     */
    private final StoreVisit visit = new StoreVisit();

    private String post(String action, String path) throws Exception {
        // optBoolean gives false when "success" is missing, so an answer without the flag counts
        // as a failure.
        JSONObject json = json(visit.post(action, path));
        // Folds flag and message into one string, so one assertEquals checks both:
        // {"success":true,"msg":"X"} gives "ok X", and a failed answer gives just "X".
        return (json.optBoolean("success") ? "ok " : "") + json.optString("msg");
    }

    private void login() throws Exception {
        // The login result is asserted here, so a failed login shows up at this point and not as a
        // confusing wishlist failure later on.
        assertTrue(json(visit.post("payLogin", MountedSite.SITE, "email", "jane@example.com", "password", "secret123")).getBoolean("success"));
    }

    /** Paths of the entries (brands, categories or items) of the connected user's wishlist. */
    private List<String> wishes(final String section) throws Exception {
        return visit.inRequest(MountedSite.SITE, () -> {
            List<String> paths = new ArrayList<String>();
            // The wishlist list node is named "wishlist" plus the user's uuid. Only the first
            // wishlist under it is read, and nextNode throws if the user has none.
            NodeIterator lists = MountedSite.session().getNode(STORE + "/wishlistacc-jane").getNodes();
            // section is one of the child lists of a wishlist: "brands", "categories" or "items".
            for (NodeIterator it = ((JCRNodeWrapper) lists.nextNode()).getNode(section).getNodes(); it.hasNext(); ) {
                paths.add(it.nextNode().getPath());
            }
            return paths;
        });
    }

    /** Adds the SKU to the wishlist and answers the new wish item's path. */
    private String addItem(String sku) throws Exception {
        // Reads the items before and after the add and keeps only the new paths; exactly one new
        // path is required, so an add that reuses or duplicates an entry fails here.
        List<String> items = wishes("items");
        assertEquals("ok The product has been added to your wishlist.", post("addItemToWishList", sku));
        List<String> added = wishes("items");
        added.removeAll(items);
        assertEquals(1, added.size());
        return added.get(0);
    }

    @Test
    public void wishlistOfTheConnectedUser() throws Exception {
        login();
        // The brand and category answers carry "wishitem", the path of the new entry, so they are
        // parsed directly and not folded through post.
        JSONObject brand = json(visit.post("addBrandToWishList", STORE + "/brands/Acme"));
        assertEquals("The brand has been added to your wishlist.", brand.getString("msg"));
        assertTrue(wishes("brands").contains(brand.getString("wishitem")));
        JSONObject category = json(visit.post("addCategoryToWishList", STORE + "/categories/clothes/shirts"));
        // The category message names the category by its title ("Shirts"), unlike the fixed brand
        // message.
        assertEquals("Shirts has been added to your wishlist.", category.getString("msg"));
        assertTrue(wishes("categories").contains(category.getString("wishitem")));
        String item = addItem(SKU);

        assertEquals("ok The brand has been removed from your wishlist.", post("removeBrandFromWishList", brand.getString("wishitem")));
        assertEquals("ok The category has been removed from your wishlist.", post("removeCategoryFromWishList", category.getString("wishitem")));
        assertFalse(wishes("brands").contains(brand.getString("wishitem")) || wishes("categories").contains(category.getString("wishitem")));

        // A move removes the entry from the wishlist and puts one unit of SKU 1001 into the cart,
        // which the next two asserts check.
        assertEquals("ok The product has been moved to your cart.", post("moveItemFromWishListToCart", item));
        assertFalse(wishes("items").contains(item));
        assertEquals(1, visit.cartLine("1001").getInt("quantity"));
        // The item is added again so that removeItemFromWishList can be tested on a fresh entry.
        item = addItem(SKU);
        assertEquals("ok The product has been removed from your wishlist.", post("removeItemFromWishList", item));
        assertFalse(wishes("items").contains(item));
    }

    @Test
    public void wishlistRules() throws Exception {
        // Before login() these adds fail, so post returns the message without the "ok " prefix.
        assertEquals("The brand could not be added to your wishlist.", post("addBrandToWishList", STORE + "/brands/Acme"));
        assertEquals("The category could not be added to your wishlist.", post("addCategoryToWishList", STORE + "/categories/clothes"));

        login();
        String brand = json(visit.post("addBrandToWishList", STORE + "/brands/Acme")).getString("wishitem");
        // Adding the same brand a second time is refused; the entry is then removed so the
        // wishlist no longer holds it.
        assertEquals("This brand is already in your wishlist.", post("addBrandToWishList", STORE + "/brands/Acme"));
        post("removeBrandFromWishList", brand);

        // moving to the cart keeps to the SKU's order limit and to the product's need for a date
        visit.post("addItemToCart", SKU, "quantity", "5");
        // The cart already holds 5 units of SKU 1001 when this item is added to the wishlist, so
        // the move below hits the order limit.
        String item = addItem(SKU);
        String dated = addItem(STORE + "/products/104/skus/1007");
        assertEquals("You cannot order more of this item.", post("moveItemFromWishListToCart", item));
        assertEquals("Please choose a date.", post("moveItemFromWishListToCart", dated));
        // This item goes into the wishlist before its 9 cart units are added, so the limit is hit
        // at move time and not when the item is added.
        String oxford = addItem(STORE + "/products/102/skus/1004");
        visit.post("addItemToCart", STORE + "/products/102/skus/1004", "quantity", "9");
        assertEquals("You cannot order more of this item.", post("moveItemFromWishListToCart", oxford));
        post("removeItemFromWishList", oxford);
        // Refused moves leave their entries in the wishlist; both are then removed as cleanup.
        assertTrue(wishes("items").contains(item) && wishes("items").contains(dated));
        post("removeItemFromWishList", item);
        post("removeItemFromWishList", dated);
    }
}
