/*
 * Adds the shopper's shipping country to the render cache key, but only for product and SKU nodes,
 * so their cached output differs per country while other nodes share one entry. getValue runs when
 * the key is built and emits a fixed marker. replacePlaceholders later swaps that marker for the
 * country read from the shipping info in the HTTP session.
 */
package com.jalsarex.jahia.cache;

import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.CFUtil;

import java.util.Arrays;
import java.util.Properties;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryCacheKeyPartGenerator implements CacheKeyPartGenerator {

    private static Logger logger = LoggerFactory.getLogger(CountryCacheKeyPartGenerator.class);
    private static final String KEY_PART = "CurrentCountry";

    public String getKey() {
        return "__cf_selectedStoreCountry";
    }

    public String getValue(Resource resource, RenderContext context, Properties properties) {
        try {
            // Repository errors while checking the node type are logged and treated like a
            // non-product node, so no country part is added.
            if(JCRContentUtils.isNodeType(resource.getNode(), Arrays.asList("store:product", "store:sku"))) {
                return KEY_PART;
            }
            else{
                return "";
            }
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
    }

    public String replacePlaceholders(RenderContext context, String keyPart) {
        if (KEY_PART.equals(keyPart)) {
            ShippingInfo shippingInfo = CFUtil.getShippingInfo(context.getRequest().getSession());
            if (shippingInfo != null) {
                return shippingInfo.getCountry();
            }
            else {
                // Sessions without shipping info share the "notSet" entry rather than an empty
                // part.
                return "notSet";
            }
        }
        return "";
    }
}
