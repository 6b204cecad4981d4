/*
 * Checks the EL functions of CFFunctions against the mounted test site. Most tests render the home
 * page and run their assertions inside MountedSite.inRequest, so the functions read that render
 * context and the session's client settings. SetClientSettingsAction.setSessionWithSettings
 * changes the country and currency between assertions, and the expected prices change with it. Two
 * tests build their own sites with HostExample.createSite and set settings properties on them
 * directly. The last test needs no site, only a mock Web Flow request context.
 */
package com.jalsarex.jahia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalsarex.jahia.action.SetClientSettingsAction;
import com.jalsarex.jahia.cookie.CookiesManager;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.model.SkuInfo;
import com.jalsarex.jahia.model.SkuInfos;
import com.jalsarex.jahia.model.StorePrice;

import java.util.Arrays;
import java.util.Calendar;

import org.jahia.example.HostExample;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.junit.Test;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.webflow.test.MockRequestContext;

/** J55: the EL functions of the TLD, called as a page calls them in a request of the mounted site. */
public class CFFunctionsTest {

    /**
     * Product ids such as 101 and 102 are appended to this store prefix.
     */
    private static final String PRODUCTS = MountedSite.SITE + "/cf-store/products/";

    /**
     * Amounts are doubles produced by multiplication, so they are compared with a 1e-9 tolerance,
     * while the tax flag must match exactly.
     */
    private static void price(double expected, boolean freeTax, StorePrice price) {
        assertEquals(expected, price.getPrice(), 1e-9);
        assertEquals(freeTax, price.isFreeTax());
    }

    @Test
    public void j55PricesInTheChosenCurrencyWithTheShippingCountrysTax() throws Exception {
        final RenderContext rc = MountedSite.render(MountedSite.SITE + "/home");
        MountedSite.inRequest(rc, () -> {
            JCRNodeWrapper shirt = MountedSite.session().getNode(PRODUCTS + "101");
            JCRNodeWrapper small = shirt.getNode("skus/1001");
            // no currency chosen yet: cents shown as units, no country so no tax
            assertEquals(29.9, CFFunctions.convertToPrice(2990), 1e-9);
            price(39.9, true, CFFunctions.calculateSkuPrice(shirt, small));

            // With France and euros chosen, each taxed amount below is the untaxed one times 1.2:
            // 39.9 gives 47.88, and the sale price 29.9 gives 35.88.
            SetClientSettingsAction.setSessionWithSettings(rc, "FR", "EUR");
            price(47.88, false, CFFunctions.calculateSkuPrice(shirt, small));
            price(35.88, false, CFFunctions.calculateSkuSalePrice(shirt, small));
            price(35.88, false, CFFunctions.calculateProductSalePrice(shirt));
            assertEquals(29.9, CFFunctions.calculatePrice(2990), 1e-9);
            // The sku infos list the variation names in order and hold one entry per sku; index 1
            // is sku 1002, whose key joins its variation values as #M##blue# and whose max order
            // is 5.
            SkuInfos infos = CFFunctions.calculateSkuInfos(shirt, rc);
            assertEquals(Arrays.asList("size", "color"), infos.getVariationsName());
            SkuInfo medium = infos.getSkus().get(1);
            assertEquals(Arrays.asList("1002", "#M##blue#", 5L), Arrays.asList(medium.getSkuId(), medium.getKey(), medium.getMaxOrder()));
            price(35.88, false, medium.getSalePrice());

            // A null country with dollars is still taxed: 52.668 is 43.89 times 1.2, where 43.89
            // is the untaxed value that extractPrice reads from the sku's price and endPrice
            // properties.
            SetClientSettingsAction.setSessionWithSettings(rc, null, "USD");
            price(52.668, false, CFFunctions.calculateSkuPrice(shirt, small));
            price(43.89, true, CFFunctions.extractPrice(small, "price", "endPrice"));
            return null;
        });
    }

    @Test
    public void taxFollowsTheShippingCountryAndStateEntriesLeaveItOut() throws Exception {
        final RenderContext rc = MountedSite.render(MountedSite.SITE + "/home");
        MountedSite.inRequest(rc, () -> {
            JCRNodeWrapper shirt = MountedSite.session().getNode(PRODUCTS + "101");
            JCRNodeWrapper oxford = MountedSite.session().getNode(PRODUCTS + "102");
            // Unlike France, a US shipping country leaves both products' amounts untaxed and
            // flagged tax-free.
            SetClientSettingsAction.setSessionWithSettings(rc, "US", "EUR");
            // the US rate of the shirt is for one state only; the oxford has none for the US
            price(29.9, true, CFFunctions.calculateProductSalePrice(shirt));
            price(49.9, true, CFFunctions.calculateProductPrice(oxford));
            return null;
        });
    }

    @Test
    public void settingsPagesMountPointsTrackingAndCodes() throws Exception {
        final RenderContext rc = MountedSite.render(MountedSite.SITE + "/home");
        MountedSite.inRequest(rc, () -> {
            // The render context overload and the site node overload resolve the same store mount
            // point.
            assertEquals("/sites/shop/cf-store", CFFunctions.getStoreMountPoint(rc));
            assertEquals("/sites/shop/cf-store", CFFunctions.getStoreMountPoint(rc.getSite()));
            assertEquals("/sites/shop/cf-pay", CFFunctions.getPayMountPoint(rc));
            String tracking = CFFunctions.getTracking(rc);
            // The tracking value equals the cf-tracking cookie and must be a real value, neither
            // null nor the text undefined.
            assertEquals(CookiesManager.getValue("cf-tracking"), tracking);
            assertFalse(tracking == null || "undefined".equals(tracking));
            assertEquals(Long.valueOf(5), CFFunctions.getOnlyXLeftThreshold(rc));
            // Before any client settings are chosen, the codes default to EUR and FR; after
            // setSessionWithSettings, the session's DE and GBP are returned instead.
            assertEquals("EUR", CFFunctions.getCurrencyCode(rc.getSite()));
            assertEquals("FR", CFFunctions.getCountryCode(rc.getSite()));
            SetClientSettingsAction.setSessionWithSettings(rc, "DE", "GBP");
            assertEquals("GBP", CFFunctions.getCurrencyCode(rc.getSite()));
            assertEquals("DE", CFFunctions.getCountryCode(rc.getSite()));
            return null;
        });

        // A fresh site has no cart page reference, so getCartPage returns null; once
        // store:cartPage and pay:loginPage point at home, both getters return that node.
        JCRSiteNode site = HostExample.createSite("h12pages", MountedSite.serverUrl());
        assertNull(CFFunctions.getCartPage(site));
        site.getNode("store-settings").setProperty("store:cartPage", site.getNode("home"));
        site.getNode("pay-settings").setProperty("pay:loginPage", site.getNode("home"));
        assertEquals(site.getPath() + "/home", CFFunctions.getCartPage(site).getPath());
        assertEquals(site.getPath() + "/home", CFFunctions.getLoginPage(site).getPath());
    }

    @Test
    public void creationDatesAndDatePickerFormats() throws Exception {
        JCRSiteNode site = HostExample.createSite("h12dates", MountedSite.serverUrl());
        JCRNodeWrapper block = site.getNode("home").addNode("list", "jnt:contentList");
        // Number 2 with type week asks calculateDate for a date 2 × 7 = 14 days before now; the
        // assertion allows 60000 ms for the time between the two clock reads.
        block.setProperty("number", 2L);
        block.setProperty("type", "week");
        Calendar twoWeeksAgo = Calendar.getInstance();
        twoWeeksAgo.add(Calendar.DATE, -14);
        assertEquals(twoWeeksAgo.getTimeInMillis(), CFFunctions.calculateDate("calculate", block).getTimeInMillis(), 60000);
        // The choice none gives no date, and so does fromSiteSettings while the store settings
        // hold no choice.
        assertNull(CFFunctions.calculateDate("none", block));
        assertNull(CFFunctions.calculateDate("fromSiteSettings", block));

        Calendar fixed = Calendar.getInstance();
        fixed.setTimeInMillis(1700000000000L);
        // Once the store settings choose fixe and carry the mixin with filterByCreationDateMin,
        // fromSiteSettings returns exactly that stored calendar.
        site.getNode("store-settings").setProperty("store:creationDateMinChoose", "fixe");
        site.getNode("store-settings").addMixin("storemix:productsListFixeCreateDateMin");
        site.getNode("store-settings").setProperty("filterByCreationDateMin", fixed);
        assertEquals(fixed.getTimeInMillis(), CFFunctions.calculateDate("fromSiteSettings", block).getTimeInMillis());

        // Java patterns map to date picker patterns: dd stays dd, MM becomes mm, yyyy becomes yy,
        // EEEE becomes DD, MMMM becomes MM and yy becomes y.
        assertEquals("dd/mm/yy", CFFunctions.getDatePickerFormat("dd/MM/yyyy"));
        assertEquals("DD d MM y", CFFunctions.getDatePickerFormat("EEEE d MMMM yy"));
    }

    @Test
    public void flowMessagesBySourceAndSeverity() {
        MockRequestContext flow = new MockRequestContext();
        flow.getMessageContext().addMessage(new MessageBuilder().source("global").error().defaultText("failed").build());
        flow.getMessageContext().addMessage(new MessageBuilder().source("global").fatal().defaultText("broken").build());
        flow.getMessageContext().addMessage(new MessageBuilder().source("global").info().defaultText("saved").build());
        flow.getMessageContext().addMessage(new MessageBuilder().source("global").warning().defaultText("check").build());
        flow.getMessageContext().addMessage(new MessageBuilder().source("email").error().defaultText("bad email").build());
        flow.getMessageContext().addMessage(new MessageBuilder().source("email").info().defaultText("ok").build());
        // Global errors gather both the error and fatal messages of the global source, in the
        // order they were added; the other getters take one severity each, and a null context
        // gives an empty array rather than null.
        assertArrayEquals(new String[] {"failed", "broken"}, CFFunctions.getGlobalErrors(flow));
        assertArrayEquals(new String[] {"saved"}, CFFunctions.getGlobalSuccess(flow));
        assertArrayEquals(new String[] {"check"}, CFFunctions.getGlobalWarning(flow));
        assertArrayEquals(new String[] {"bad email"}, CFFunctions.getErrorsBySource(flow, "email"));
        assertArrayEquals(new String[0], CFFunctions.getGlobalErrors(null));
    }
}
