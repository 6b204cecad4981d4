// Stand-in for the host CMS API: a choice-list initializer provided by a module, known by its key.
package org.jahia.services.content.nodetypes.initializers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;

public interface ModuleChoiceListInitializer {

    List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values,
                                              Locale locale, Map<String, Object> context);

    String getKey();

    void setKey(String key);
}
