/*
 * Lists the current site's store promotions as weak-reference choices. The promotions node is read
 * under the store mount point with a current-user session in the given locale, and each child of
 * type store:promotion is kept. Exceptions are logged and the values gathered so far are returned.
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

public class PromotionsInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(PromotionsInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> list, Locale locale, Map<String, Object> context) {
        List<ChoiceListValue> values = new ArrayList<ChoiceListValue>();
        try{
            final JCRSiteNode site = getSite(context);
            if(site != null) {
                final JCRSessionWrapper s = site.getSession();
                final JCRNodeWrapper promotionsNode = getExternalNode(site, getJCRSessionWrapper(site, locale), "/promotions");
                // No site or no promotions node gives an empty list.
                if(promotionsNode != null) {
                    JCRNodeIteratorWrapper ni = promotionsNode.getNodes();
                    while (ni.hasNext()) {
                        JCRNodeWrapper pn = (JCRNodeWrapper) ni.next();

                        if (!JCRContentUtils.isNodeType(pn,"store:promotion")) continue;
                        // The label is the displayable name rather than the node name; the value
                        // references the node identifier through the site session's value factory.
                        values.add(new ChoiceListValue(pn.getDisplayableName(), null, s.getValueFactory().createValue(pn.getIdentifier(), PropertyType.WEAKREFERENCE)));
                    }
                }
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
        return values;
    }
}
