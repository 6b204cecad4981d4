// Stand-in for the context-server API (org.oasis_open.contextserver.api): a visitor profile.
package org.oasis_open.contextserver.api;

import java.util.HashMap;
import java.util.Map;

public class Profile extends Item {

    private Map<String, Object> properties = new HashMap<String, Object>();

    public Profile(String profileId) {
        super(profileId, "profile");
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
