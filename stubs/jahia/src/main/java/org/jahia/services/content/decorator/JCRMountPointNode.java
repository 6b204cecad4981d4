// Stand-in for the host CMS API: a mount point node and its mount status.
package org.jahia.services.content.decorator;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;

public class JCRMountPointNode extends JCRNodeWrapper {

    public enum MountStatus {
        mounted
    }

    public JCRMountPointNode(JCRSessionWrapper session, Data data) {
        super(session, data);
    }

    // The content of a mount point node named "X-mount" shows at "X", its path as a mount point.
    @Override
    public String getPath() {
        String path = super.getPath();
        return path.endsWith("-mount") ? path.substring(0, path.length() - "-mount".length()) : path;
    }
}
