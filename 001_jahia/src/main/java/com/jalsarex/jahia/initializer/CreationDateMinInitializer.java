/*
 * Supplies the choices for how a product list's minimum creation date is set, pairing each code
 * with the mixin to add and the ones to remove. In the siteSettings context only calculate and
 * fixe are offered; elsewhere none and fromSiteSettings come first. Labels are the raw codes, not
 * translated.
 */
package com.jalsarex.jahia.initializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.ValueImpl;
import org.jahia.services.content.nodetypes.initializers.ChoiceListValue;
import org.jahia.services.content.nodetypes.initializers.ModuleChoiceListInitializer;

public class CreationDateMinInitializer implements ModuleChoiceListInitializer {

    private String key;
    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values, Locale locale, Map<String, Object> context) {
        // Any other param, including null, counts as a context outside site settings.
        final boolean siteSettings = "siteSettings".equals(param);
        List<ChoiceListValue> listValues = new ArrayList<>();
        if (!siteSettings) {
            // none and fromSiteSettings add nothing and remove both date-min mixins, so the mixin
            // from an earlier choice is cleared.
            listValues.add(addValue("none", null, new String[]{"storemix:productsListFixeCreateDateMin", "storemix:productsListCalculateCreateDateMin"}));
            listValues.add(addValue("fromSiteSettings", null, new String[]{"storemix:productsListFixeCreateDateMin", "storemix:productsListCalculateCreateDateMin"}));
        }
        listValues.add(addValue("calculate", "storemix:productsListCalculateCreateDateMin", new String[]{"storemix:productsListFixeCreateDateMin"}));
        listValues.add(addValue("fixe", "storemix:productsListFixeCreateDateMin", new String[]{"storemix:productsListCalculateCreateDateMin"}));
        return listValues;
    }

    private ChoiceListValue addValue(final String code, final String mixin, final String[] removeMixin) {
        Map<String, Object> properties = new HashMap<>();
        if (mixin != null) {
            properties.put("addMixin", mixin);
        }
        if (removeMixin != null) {
            // Removed mixins are comma-joined, for example
            // storemix:productsListFixeCreateDateMin,storemix:productsListCalculateCreateDateMin
            // for none.
            properties.put("removeMixin", StringUtils.join(removeMixin, ","));
        }
        // The code is both the label and the stored string value.
        return new ChoiceListValue(code, properties, new ValueImpl(code));
    }
}
