/*
 * Lists the store's categories, at every depth, as weak-reference choices for the current site.
 * After resolving the site and the categories node under the store mount point, addCategories
 * walks the tree depth first, adding each parent before its children. Exceptions are logged and
 * whatever was collected is returned.
 */
package com.jalsarex.jahia.initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeIteratorWrapper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.initializers.ChoiceListValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoriesInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(CategoriesInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> list, Locale locale, Map<String, Object> context) {
        List<ChoiceListValue> values = new ArrayList<>();
        try{
            final JCRSiteNode site = getSite(context);
            if(site != null) {
                final JCRSessionWrapper s = site.getSession();
                final JCRNodeWrapper categoriesNode = getExternalNode(site, getJCRSessionWrapper(site, locale), "/categories");
                // A missing categories node is passed through; addCategories treats null as having
                // no entries.
                addCategories("", values, categoriesNode, s);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
        return values;
    }

    /**
     * The prefix s holds the ancestor path, so a child Running of Shoes is labelled
     * Shoes->Running.
     */
    private void addCategories(String s, List<ChoiceListValue> values, JCRNodeWrapper node, JCRSessionWrapper session) throws RepositoryException {
        if(node != null) {
            JCRNodeIteratorWrapper ni = node.getNodes();
            while (ni.hasNext()) {
                JCRNodeWrapper c = (JCRNodeWrapper) ni.next();

                if (!JCRContentUtils.isNodeType(c, "store:category")) continue;
                // Because the recursion comes after this check, a hidden category drops its whole
                // subtree as well.
                if (c.hasProperty("hide") && c.getProperty("hide").getBoolean()) continue;
                // Values are weak references to the category identifier, created with the site
                // session's value factory.
                values.add(new ChoiceListValue(s + c.getName(), null, session.getValueFactory().createValue(c.getIdentifier(), PropertyType.WEAKREFERENCE)));
                addCategories(s + c.getName() + "->", values, c, session);
            }
        }
    }
}
