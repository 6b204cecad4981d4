/*
 * Builds the fixed two-entry choice list for a tag-type property. Each entry pairs a label, looked
 * up by key in ECOMMERCE_BUNDLE for the request locale, with a STRING value of "mainResourceTag"
 * or "selectTag". The incoming values, param and context are not read, and a new list is returned
 * on every call.
 */
package com.jalsarex.jahia.initializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.PropertyType;

import org.jahia.data.templates.JahiaTemplatesPackage;
import org.jahia.registries.ServicesRegistry;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.ValueImpl;
import org.jahia.services.content.nodetypes.initializers.ChoiceListValue;
import org.jahia.utils.i18n.Messages;
import org.jahia.utils.i18n.ResourceBundles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagTypeInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(TagTypeInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values, Locale locale, Map<String, Object> context) {
        JahiaTemplatesPackage pkg = epd.getDeclaringNodeType().getTemplatePackage();
        ResourceBundles.get(
                (pkg == null ? ServicesRegistry.getInstance().getJahiaTemplateManagerService().getTemplatePackageById("default") : pkg), locale);

        List<ChoiceListValue> listValues = new ArrayList<ChoiceListValue>();
        Map<String, Object> myPropertiesMap = null;


        // Each entry gets its own properties map; this first one stays empty, so choosing it
        // carries nothing beyond its value.
        myPropertiesMap = new HashMap<String, Object>();
        listValues.add(new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_tagTypeField.tagType.mainResourceTag", locale),
                myPropertiesMap,
                new ValueImpl("mainResourceTag", PropertyType.STRING, false)));

        myPropertiesMap = new HashMap<String, Object>();
        // In Jahia's choice-list handling, an addMixin property asks the editor to add the
        // storemix:tagSelection mixin to the node when "selectTag" is chosen.
        myPropertiesMap.put("addMixin","storemix:tagSelection");
        listValues.add(new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_tagTypeField.tagType.selectTag", locale),
                myPropertiesMap,
                new ValueImpl("selectTag", PropertyType.STRING, false)));
        return listValues;
    }
}
