// Stand-in for the host CMS API: listener on mount point nodes of the given types.
package org.jahia.services.content;

public abstract class MountPointListener {

    public abstract String[] getNodeTypes();

    public abstract String getPath();
}
