// Stand-in for the host CMS API: the user of a session, as seen from a node.
package org.jahia.services.content.decorator;

import org.jahia.services.usermanager.JahiaUser;

public class JCRUserNode {

    private final JahiaUser user;

    public JCRUserNode(JahiaUser user) {
        this.user = user;
    }

    public JahiaUser getJahiaUser() {
        return user;
    }
}
