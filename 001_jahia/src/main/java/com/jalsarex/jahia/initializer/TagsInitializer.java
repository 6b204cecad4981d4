/*
 * Lists the store:tag nodes found directly under /tags, read through a second session that
 * base-class helpers open for the current site and locale. Each tag is offered as a choice
 * labelled by its node name. Its value is a weak reference built with the site's own session value
 * factory. Any exception is logged and the list built so far is returned, so a failure gives a
 * partial or empty list instead of an error.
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

public class TagsInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(TagsInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values, Locale locale, Map<String, Object> context) {
        List<ChoiceListValue> listValues = new ArrayList<ChoiceListValue>();
        try {
            final JCRSiteNode site = getSite(context);
            // With no site in the context, the list stays empty.
            if (site != null) {
                final JCRSessionWrapper session = site.getSession();
                final JCRSessionWrapper cfSession = getJCRSessionWrapper(site, locale);
                final String TAGS_PATH = "/tags";
                JCRNodeWrapper tagsNode = getExternalNode(site, cfSession, TAGS_PATH);
                // A missing /tags node also leaves the list empty.
                if (tagsNode != null) {
                    JCRNodeIteratorWrapper iteratorWrapper = tagsNode.getNodes();
                    while (iteratorWrapper.hasNext()) {
                        JCRNodeWrapper node = (JCRNodeWrapper) iteratorWrapper.next();
                        // Only direct children are scanned; children of any other node type are
                        // skipped.
                        if (JCRContentUtils.isNodeType(node, "store:tag")) {
                            // A WEAKREFERENCE to the tag's identifier is stored, so the property
                            // does not stop the tag from being deleted; the properties map is
                            // null.
                            listValues.add(new ChoiceListValue(node.getName(), null, session.getValueFactory().createValue(node.getIdentifier(), PropertyType.WEAKREFERENCE)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return listValues;
    }
}
