package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.json.JsonSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.shiro.util.StringUtils;
import org.jahia.services.content.nodetypes.ExtendedNodeType;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.json.JSONException;

/**
 * Chooses a subtype of a base node type by testing JSON field values against regexes held as
 * default values of a subtype property.
 */
public class CustomTypeMatcher {
    /**
     * Maps a base type to entries of JSON key path and property name. A base type with no entry
     * always resolves to itself.
     */
    private Map<String, Map<String, String>> config = new HashMap<>();
    private Map<String, Pattern> patternCache = new HashMap<>();

    public void setConfig(Map<String, Map<String, String>> config) {
        this.config = config;
    }

    public String findType(String baseType, JsonSource json) throws JSONException {
        Map<String, String> matchers = config.get(baseType);
        if (matchers != null) {
            try {
                List<ExtendedNodeType> subtypes = NodeTypeRegistry.getInstance().getNodeType(baseType).getSubtypesAsList();
                // The first entry that yields a type wins, so the map's iteration order decides
                // between several matching entries.
                for (Map.Entry<String, String> entry : matchers.entrySet()) {
                    // The key is split on '/' and passed as segments to json.get.
                    String type = this.findType(subtypes, json.get(StringUtils.split(entry.getKey(), '/')), entry.getValue());
                    if (type != null) {
                        return type;
                    }
                }
            } catch (RepositoryException e) {
                // fall back to the base type
            }
        }
        return baseType;
    }

    public String findType(List<ExtendedNodeType> subtypes, JsonSource itemValue, String propertyName) throws RepositoryException, JSONException {
        // A null JSON value never selects a subtype.
        if (itemValue.isNotNull()) {
            for (ExtendedNodeType extendedNodeType : subtypes) {
                ExtendedPropertyDefinition def = extendedNodeType.getPropertyDefinition(propertyName);
                if (def != null) {
                    for (Value value : def.getDefaultValues()) {
                        // Patterns are compiled once per regex string and reused. Matching ignores
                        // case.
                        Pattern p = patternCache.get(value.getString());
                        if (p == null) {
                            p = Pattern.compile(value.getString(), Pattern.CASE_INSENSITIVE);
                            patternCache.put(value.getString(), p);
                        }
                        // The whole value must match, not just a part of it.
                        if (p.matcher(itemValue.getString()).matches()) {
                            return extendedNodeType.getName();
                        }
                    }
                }
            }
        }
        return null;
    }
}
