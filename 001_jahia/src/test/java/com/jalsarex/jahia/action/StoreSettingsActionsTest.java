/*
 * Tests two site actions through one StoreVisit, whose session and cookies carry from post to
 * post. setClientSettings stores the chosen country, currency code, currency rate and shipping
 * info in the HTTP session, and the next cart call is priced for that country. clearAllCache
 * flushes the store subtree and empties the data source cache only when the posted secret matches
 * the site's stored token.
 */
package com.jalsarex.jahia.action;

import static com.jalsarex.jahia.action.StoreVisit.STORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.model.ShippingInfo;


import org.jahia.bin.ActionResult;
import org.jahia.services.cache.CacheHelper;
import org.junit.Test;

public class StoreSettingsActionsTest {

    private final StoreVisit visit = new StoreVisit();

    @Test
    public void setClientSettings() throws Exception {
        // No target URL is in the session yet, so the action redirects to the site's home page.
        ActionResult result = visit.post("setClientSettings", MountedSite.SITE, "country", "DE", "currency", "USD");
        assertEquals(MountedSite.SITE + "/home", result.getUrl());
        assertEquals("DE", visit.session().getAttribute("__cf_selectedStoreCountry"));
        assertEquals("USD", visit.session().getAttribute("__cf_selectStoreCurrencyCode"));
        // A delta of 0 demands an exact double match on the rate the action stored.
        assertEquals(0.011, (Double) visit.session().getAttribute("__cf_currency_rate"), 0);
        assertEquals("DE", ((ShippingInfo) visit.session().getAttribute("__cf_shipping_info")).getCountry());
        // the next cart call is priced for the chosen country
        assertEquals("DE", visit.cart().getString("country"));

        // an empty code keeps the choice; back to the page saved before the settings page
        visit.session().setAttribute("__cf_target_url", "/sites/shop/home/shirts.html");
        result = visit.post("setClientSettings", MountedSite.SITE, "country", "FR", "currency", "");
        assertEquals("/sites/shop/home/shirts.html", result.getUrl());
        assertEquals("FR", visit.session().getAttribute("__cf_selectedStoreCountry"));
        assertEquals("USD", visit.session().getAttribute("__cf_selectStoreCurrencyCode"));
    }

    @Test
    public void clearAllCacheOnTheStoreServerCall() throws Exception {
        MountedSite.site().getNode("store-settings").setProperty("store:securityToken", "s3cret");
        // The data source is looked up by the site node's identifier, so it is the same instance
        // whose cache the action must clear.
        final StoreDataSource ds = StoreProviderFactory.getInstance().getDataSource(MountedSite.site().getIdentifier());
        // Reading the brand node inside a request fills the cache, and the non-null entry proves
        // that the later null comes from the flush.
        assertNotNull(visit.inRequest(MountedSite.SITE, () -> {
            MountedSite.session().getNode(STORE + "/brands/Acme");
            return ds.getCache().getByPath("/brands/Acme");
        }));
        // This resets the recorded paths, so the next assertions see only flushes made by the two
        // posts below.
        CacheHelper.clearFlushedPaths();
        // A wrong secret must leave the store subtree unflushed.
        visit.post("clearAllCache", MountedSite.SITE, "storeCode", "demo", "secret", "wrong");
        assertFalse(CacheHelper.getFlushedPaths().contains(STORE + "/*"));
        // With the matching secret the action answers 200, flushes the store wildcard path and
        // drops the cached brand.
        assertEquals(200, visit.post("clearAllCache", MountedSite.SITE, "storeCode", "demo", "secret", "s3cret").getResultCode());
        assertTrue(CacheHelper.getFlushedPaths().contains(STORE + "/*"));
        assertNull(ds.getCache().getByPath("/brands/Acme"));
    }
}
