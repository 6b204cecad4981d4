// Stand-in for the context-server API (org.oasis_open.contextserver.api): an item of a type chosen by the sender.
package org.oasis_open.contextserver.api;

import java.util.HashMap;
import java.util.Map;

public class CustomItem extends Item {

    private Map<String, Object> properties = new HashMap<String, Object>();

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
