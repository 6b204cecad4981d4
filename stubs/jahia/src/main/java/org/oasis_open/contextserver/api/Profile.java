// Stand-in for the context-server API (org.oasis_open.contextserver.api): a visitor profile.
package org.oasis_open.contextserver.api;

public class Profile extends Item {

    public Profile(String profileId) {
        super(profileId, "profile");
    }
}
