/*
 * Builds the fixed, localized three-entry choice list for a promotion type field: the current
 * resource's promotion, an explicit selection, or all promotions. Labels come from the commerce
 * bundle in the requested locale and each stored value is a plain string code.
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
 * Initialization of the promotion type choice list
 */
public class PromotionTypeInitializer extends AbstractInitializerWithJCRSession {

    private static Logger logger = LoggerFactory.getLogger(PromotionTypeInitializer.class);

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param,
                                                     List<ChoiceListValue> list, Locale locale, Map<String, Object> context) {
        // Uses the default template package when the declaring node type has none.
        JahiaTemplatesPackage pack = epd.getDeclaringNodeType().getTemplatePackage();
        if (pack == null) {
            pack = ServicesRegistry.getInstance()
                    .getJahiaTemplateManagerService()
                    .getTemplatePackageById("default");
        }
        ResourceBundles.get(pack, locale);

        List<ChoiceListValue> myListValues = new ArrayList<ChoiceListValue>();

        HashMap<String, Object> myProperties =  null;

        // mainResourcePromotion carries an empty property map, so no mixin is added.
        myProperties = new HashMap<String, Object>();
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_promotionTypeField.promotionType.mainResourcePromotion", locale), myProperties, new ValueImpl("mainResourcePromotion", PropertyType.STRING,false)));

        myProperties = new HashMap<String, Object>();
        // Only selectPromotion adds a mixin, storemix:promotionSelection; the other two choices
        // bring none.
        myProperties.put("addMixin", "storemix:promotionSelection");
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_promotionTypeField.promotionType.selectPromotion", locale), myProperties, new ValueImpl("selectPromotion", PropertyType.STRING,false)));

        // allPromotion, like the first entry, has an empty map.
        myProperties = new HashMap<String, Object>();
        myListValues.add( new ChoiceListValue(
                Messages.get(ECOMMERCE_BUNDLE, "storemix_promotionTypeField.promotionType.allPromotion", locale), myProperties, new ValueImpl("allPromotion", PropertyType.STRING,false)));

        return myListValues;
    }
}
