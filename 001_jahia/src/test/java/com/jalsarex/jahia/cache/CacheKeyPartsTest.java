/*
 * Checks the module's cache key part generators, each looked up by name in ModuleRegistry. Each
 * generator is used in two steps, as the render cache uses it. First getValue, given a resource
 * and a set of properties, returns a part that may hold placeholders; then replacePlaceholders
 * resolves that part against the render context's session, cookies or connected user. The test
 * shows which resource or property switch turns each part on, and the value that a session
 * attribute, the tracking cookie or a login yields.
 */
package com.jalsarex.jahia.cache;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Properties;

import com.jalsarex.jahia.datasource.PayContentTest;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.model.ShippingInfo;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class CacheKeyPartsTest {

    @Test
    public void countryCurrencyTrackingAndUserParts() throws Exception {
        final RenderContext product = MountedSite.render(MountedSite.SITE + "/cf-store/products/101");
        final RenderContext page = MountedSite.render(MountedSite.SITE + "/home");
        CacheKeyPartGenerator country = ModuleRegistry.getCacheKeyPartGenerator("__cf_selectedStoreCountry");
        // The country part is empty for a page that is not a product.
        assertEquals("", country.getValue(page.getMainResource(), page, new Properties()));
        String part = country.getValue(product.getMainResource(), product, new Properties());
        // The shipping info is set after getValue, so "DE" is picked up only when the placeholders
        // are resolved.
        product.getRequest().getSession().setAttribute("__cf_shipping_info", new ShippingInfo("DE", null));
        assertEquals("DE", country.replacePlaceholders(product, part));

        CacheKeyPartGenerator currency = ModuleRegistry.getCacheKeyPartGenerator("__cf_currency_rate");
        // Without the cache.perStoreCurrency switch, the currency part is empty.
        assertEquals("", currency.getValue(page.getMainResource(), page, new Properties()));
        part = currency.getValue(page.getMainResource(), page, properties("cache.perStoreCurrency"));
        // With the switch on, the part resolves to empty until the session holds a rate; a rate of
        // 0.011 then resolves to "0.011".
        assertEquals("", currency.replacePlaceholders(page, part));
        page.getRequest().getSession().setAttribute("__cf_currency_rate", 0.011);
        assertEquals("0.011", currency.replacePlaceholders(page, part));

        final CacheKeyPartGenerator tracking = ModuleRegistry.getCacheKeyPartGenerator("__cf_cache_key_part_tracking");
        final String trackingPart = tracking.getValue(page.getMainResource(), page, properties("cache.perStoreTracking"));
        // Resolved inside the module's filter, which sets the cf-tracking cookie on the mock
        // response; the part must equal that cookie's value.
        String value = MountedSite.inRequest(page, () -> tracking.replacePlaceholders(page, trackingPart));
        assertEquals(((MockHttpServletResponse) page.getResponse()).getCookie("cf-tracking").getValue(), value);

        final CacheKeyPartGenerator user = ModuleRegistry.getCacheKeyPartGenerator("__cf_connecterUserInfos");
        final String perUser = user.getValue(page.getMainResource(), page, properties("cache.perStoreUser"));
        final String connected = user.getValue(page.getMainResource(), page, properties("cache.connectedStoreUser"));
        // With no user connected, both the per-user and the connected parts resolve to empty,
        // giving "[, ]".
        assertEquals("[, ]", Arrays.asList(user.replacePlaceholders(page, perUser), user.replacePlaceholders(page, connected)).toString());
        // After login, the per-user part gives the account id and the connected part gives
        // "connected".
        assertEquals("[acc-jane, connected]", PayContentTest.asJane(() -> Arrays.asList(user.replacePlaceholders(page, perUser), user.replacePlaceholders(page, connected)).toString()));
    }

    /**
     * Builds properties with a single switch set to "true", as the generators read it.
     */
    private static Properties properties(String name) {
        Properties p = new Properties();
        p.setProperty(name, "true");
        return p;
    }
}
