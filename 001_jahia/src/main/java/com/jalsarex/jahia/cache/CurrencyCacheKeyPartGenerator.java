/*
 * Makes cached fragments vary by the currency rate stored in the HTTP session, for components
 * whose cache.perStoreCurrency property is "true". getValue emits a placeholder, and
 * replacePlaceholders later turns it into the rate's string form.
 */
package com.jalsarex.jahia.cache;

import java.util.Properties;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;

public class CurrencyCacheKeyPartGenerator implements CacheKeyPartGenerator {

    private static final String PLACEHOLDER = "store.jahia.cache.currency";

    @Override
    public String getKey() {
        return "__cf_currency_rate";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        return "true".equals(properties.get("cache.perStoreCurrency")) ? PLACEHOLDER : "";
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        if (PLACEHOLDER.equals(keyPart)) {
            // The attribute must hold a Double or the cast fails. A rate of 1.2 gives "1.2", and a
            // missing rate yields an empty part.
            Double currencyRate = (Double) renderContext.getRequest().getSession().getAttribute("__cf_currency_rate");
            if (currencyRate != null) {
                return currencyRate.toString();
            }
        }
        return "";
    }
}
