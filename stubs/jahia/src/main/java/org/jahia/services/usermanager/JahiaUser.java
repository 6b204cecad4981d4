// Stand-in for the host CMS API: a user with a name and profile properties.
package org.jahia.services.usermanager;

import java.util.HashMap;
import java.util.Map;

public class JahiaUser {

    private final String username;
    private final Map<String, String> properties = new HashMap<String, String>();

    public JahiaUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
}
