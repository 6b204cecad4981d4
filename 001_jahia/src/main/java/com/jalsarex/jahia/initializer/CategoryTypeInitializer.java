/*
 * Builds the fixed, localized three-entry choice list for a category type field: the current
 * resource's category, that category's ancestors, or an explicit selection. Labels are resolved
 * from the commerce bundle for the requested locale, while the stored value of each entry is its
 * plain string code.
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

/**
 * Initialization of the category type choice list
 */
public class CategoryTypeInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(CategoryTypeInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param,
                                              List<ChoiceListValue> list, Locale locale, Map<String, Object> context) {
        // Falls back to the default template package when the declaring node type has none.
        JahiaTemplatesPackage pack = epd.getDeclaringNodeType().getTemplatePackage();
        if (pack == null) {
            pack = ServicesRegistry.getInstance()
                    .getJahiaTemplateManagerService()
                    .getTemplatePackageById("default");
        }
        ResourceBundles.get(pack, locale);

        List<ChoiceListValue> myListValues = new ArrayList<>();

        HashMap<String, Object> myProperties =  null;

        // mainResourceCategory gets an empty map, so choosing it adds no mixin.
        myProperties = new HashMap<>();
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_categoryTypeField.categoryType.mainResourceCategory", locale), myProperties, new ValueImpl("mainResourceCategory", PropertyType.STRING,false)));

        myProperties = new HashMap<>();
        // Picking mainResourceCategoryAncestor adds storemix:categoryAncestor through the addMixin
        // property.
        myProperties.put("addMixin", "storemix:categoryAncestor");
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_categoryTypeField.categoryType.mainResourceCategoryAncestor", locale), myProperties, new ValueImpl("mainResourceCategoryAncestor", PropertyType.STRING,false)));

        myProperties = new HashMap<>();
        // In the same way, selectCategory adds storemix:categorySelection.
        myProperties.put("addMixin", "storemix:categorySelection");
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_categoryTypeField.categoryType.selectCategory", locale), myProperties, new ValueImpl("selectCategory", PropertyType.STRING,false)));

        return myListValues;
    }
}
