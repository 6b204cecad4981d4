// Stand-in for the host CMS API: one entry of a choice list (label, extra properties, value).
package org.jahia.services.content.nodetypes.initializers;

import java.util.Map;

import javax.jcr.Value;

public class ChoiceListValue implements Comparable<ChoiceListValue> {

    private String displayName;
    private Map<String, Object> properties;
    private Value value;

    public ChoiceListValue(String displayName, Map<String, Object> properties, Value value) {
        this.displayName = displayName;
        this.properties = properties;
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Value getValue() {
        return value;
    }

    public int compareTo(ChoiceListValue o) {
        return displayName.compareToIgnoreCase(o.displayName);
    }

    public String toString() {
        return displayName;
    }
}
