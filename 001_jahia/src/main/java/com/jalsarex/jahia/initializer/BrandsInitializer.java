/*
 * Lists the brands of the current site's store as weak-reference choices. It reads the brands node
 * under the store mount point with a current-user session in the given locale. It keeps each child
 * that is a store:brand and is not hidden. Any exception is logged and the values collected so far
 * are returned, giving a partial or empty list rather than an error.
 */
package com.jalsarex.jahia.initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.PropertyType;

import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeIteratorWrapper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.initializers.ChoiceListValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrandsInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(BrandsInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> list, Locale locale, Map<String, Object> context) {
        List<ChoiceListValue> values = new ArrayList<>();
        try{
            final JCRSiteNode site = getSite(context);
            if(site != null) {
                final JCRSessionWrapper s = site.getSession();
                final JCRNodeWrapper brandsNode = getExternalNode(site, getJCRSessionWrapper(site, locale), "/brands");
                if (brandsNode != null) {
                    JCRNodeIteratorWrapper ni = brandsNode.getNodes();
                    while (ni.hasNext()) {
                        JCRNodeWrapper tb = (JCRNodeWrapper) ni.next();

                        if (!JCRContentUtils.isNodeType(tb, "store:brand")) continue;
                        // A brand is skipped only when hide exists and is true; a missing hide
                        // property keeps it.
                        if (tb.hasProperty("hide") && tb.getProperty("hide").getBoolean()) continue;
                        // The label is the node name; the value is a weak reference to the node's
                        // identifier, built with the site session's value factory.
                        values.add(new ChoiceListValue(tb.getName(), null, s.getValueFactory().createValue(tb.getIdentifier(), PropertyType.WEAKREFERENCE)));
                    }
                }
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
        return values;
    }
}
