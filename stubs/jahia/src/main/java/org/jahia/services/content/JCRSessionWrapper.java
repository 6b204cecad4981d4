// Stand-in for the host CMS API: a session on one workspace, for one user and locale.
package org.jahia.services.content;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFactory;
import javax.jcr.retention.RetentionManager;
import javax.jcr.security.AccessControlManager;

import org.apache.jackrabbit.commons.AbstractSession;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.jahia.services.content.decorator.JCRMountPointNode;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.jahia.services.usermanager.JahiaUser;
import org.xml.sax.ContentHandler;

public class JCRSessionWrapper extends AbstractSession {

    private final JahiaUser user;
    private final String workspaceName;
    private final Locale locale;
    private final Locale fallbackLocale;
    private final Map<JCRStoreProvider, Object> providerSessions = new HashMap<JCRStoreProvider, Object>();
    private final JCRWorkspaceWrapper workspace;

    JCRSessionWrapper(JahiaUser user, String workspaceName, Locale locale, Locale fallbackLocale) {
        this.user = user;
        this.workspaceName = workspaceName;
        this.locale = locale;
        this.fallbackLocale = fallbackLocale;
        this.workspace = new JCRWorkspaceWrapper(this, workspaceName);
    }

    public JahiaUser getUser() {
        return user;
    }

    public Locale getLocale() {
        return locale;
    }

    public Locale getFallbackLocale() {
        return fallbackLocale;
    }

    public JCRWorkspaceWrapper getWorkspace() {
        return workspace;
    }

    public String getUserID() {
        return user.getUsername();
    }

    Map<String, JCRNodeWrapper.Data> getStore() {
        return JCRSessionFactory.getInstance().getStore(workspaceName);
    }

    public synchronized Object getProviderSession(JCRStoreProvider provider) {
        Object s = providerSessions.get(provider);
        if (s == null) {
            s = provider.createProviderSession(this);
            providerSessions.put(provider, s);
        }
        return s;
    }

    JCRNodeWrapper wrap(JCRNodeWrapper.Data d) {
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        if (registry.isNodeType(d.type, "jnt:virtualsite")) {
            return new JCRSiteNode(this, d);
        }
        if (registry.isNodeType(d.type, "jnt:mountPoint") || d.type.endsWith(":mountPoint")) {
            return new JCRMountPointNode(this, d);
        }
        return new JCRNodeWrapper(this, d);
    }

    JCRNodeWrapper getMountedNode(String path) throws RepositoryException {
        JCRStoreProvider provider = JCRSessionFactory.getInstance().getMountPoints().get(path);
        return provider == null ? null : provider.getNode(this, "/");
    }

    public JCRNodeWrapper getRootNode() {
        return wrap(JCRSessionFactory.getInstance().getRoot(workspaceName));
    }

    public JCRNodeWrapper getNode(String absPath) throws PathNotFoundException, RepositoryException {
        if (absPath == null || !absPath.startsWith("/")) {
            throw new PathNotFoundException(absPath);
        }
        String mount = null;
        for (String m : JCRSessionFactory.getInstance().getMountPoints().keySet()) {
            if ((absPath.equals(m) || absPath.startsWith(m + "/")) && (mount == null || m.length() > mount.length())) {
                mount = m;
            }
        }
        if (mount != null) {
            String rel = absPath.substring(mount.length());
            return JCRSessionFactory.getInstance().getMountPoints().get(mount).getNode(this, rel.isEmpty() ? "/" : rel);
        }
        return getRootNode().getNode(absPath.substring(1));
    }

    public JCRNodeWrapper getNodeByIdentifier(String id) throws ItemNotFoundException, RepositoryException {
        JCRNodeWrapper.Data d = getStore().get(id);
        if (d != null) {
            return wrap(d);
        }
        for (JCRStoreProvider provider : JCRSessionFactory.getInstance().getMountPoints().values()) {
            JCRNodeWrapper n = provider.getNodeByIdentifier(this, id);
            if (n != null) {
                return n;
            }
        }
        throw new ItemNotFoundException(id);
    }

    public JCRNodeWrapper getNodeByUUID(String uuid) throws ItemNotFoundException, RepositoryException {
        return getNodeByIdentifier(uuid);
    }

    public Item getItem(String absPath) throws PathNotFoundException, RepositoryException {
        try {
            return getNode(absPath);
        } catch (PathNotFoundException e) {
            int i = absPath.lastIndexOf('/');
            return getNode(i == 0 ? "/" : absPath.substring(0, i)).getProperty(absPath.substring(i + 1));
        }
    }

    public boolean itemExists(String absPath) throws RepositoryException {
        try {
            getItem(absPath);
            return true;
        } catch (PathNotFoundException e) {
            return false;
        }
    }

    public ValueFactory getValueFactory() {
        return ValueFactoryImpl.getInstance();
    }

    /**
     * Does nothing in this stub, whereas a JCR session's save persists its pending changes and can
     * fail with an exception.
     */
    public void save() {
    }

    public void refresh(boolean keepChanges) {
    }

    /**
     * Always false here, while JCR reports true while the session holds unsaved changes.
     */
    public boolean hasPendingChanges() {
        return false;
    }

    /**
     * Stays true even after logout here, while in JCR a session is no longer live once logged out.
     */
    public boolean isLive() {
        return true;
    }

    public void logout() {
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public Object getAttribute(String name) {
        return null;
    }

    /**
     * JCR moves the node within the session, but this stub supports no move and always throws.
     */
    public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    /**
     * JCR gives the repository the session belongs to, but this stub throws an unchecked exception
     * instead.
     */
    public Repository getRepository() {
        throw new UnsupportedOperationException();
    }

    public javax.jcr.Session impersonate(Credentials credentials) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    /**
     * Never throws here, so every action passes, while JCR throws AccessControlException when the
     * session lacks the permission.
     */
    public void checkPermission(String absPath, String actions) throws AccessControlException {
    }

    public boolean hasPermission(String absPath, String actions) {
        return true;
    }

    public boolean hasCapability(String methodName, Object target, Object[] arguments) {
        return true;
    }

    public void addLockToken(String lt) {
    }

    public String[] getLockTokens() {
        return new String[0];
    }

    public void removeLockToken(String lt) {
    }

    public AccessControlManager getAccessControlManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public RetentionManager getRetentionManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }
}
