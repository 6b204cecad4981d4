// Stand-in for the host CMS API: the workspace of a session, giving its query manager.
package org.jahia.services.content;

import java.io.InputStream;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Workspace;
import javax.jcr.lock.LockManager;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.xml.sax.ContentHandler;

public class JCRWorkspaceWrapper implements Workspace {

    private final JCRSessionWrapper session;
    private final String name;
    private JCRQueryManager queryManager;

    JCRWorkspaceWrapper(JCRSessionWrapper session, String name) {
        this.session = session;
        this.name = name;
    }

    public JCRSessionWrapper getSession() {
        return session;
    }

    public String getName() {
        return name;
    }

    public synchronized JCRQueryManager getQueryManager() {
        if (queryManager == null) {
            queryManager = new JCRQueryManager(session);
        }
        return queryManager;
    }

    /**
     * Copy, clone, move and restore all throw here, while JCR performs them directly in the
     * workspace.
     */
    public void copy(String srcAbsPath, String destAbsPath) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void copy(String srcWorkspace, String srcAbsPath, String destAbsPath) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void clone(String srcWorkspace, String srcAbsPath, String destAbsPath, boolean removeExisting) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void restore(Version[] versions, boolean removeExisting) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    /**
     * JCR workspaces give lock, namespace, node type, observation and version managers, but each
     * of these getters throws in this stub.
     */
    public LockManager getLockManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public NamespaceRegistry getNamespaceRegistry() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public NodeTypeManager getNodeTypeManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public ObservationManager getObservationManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public VersionManager getVersionManager() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public String[] getAccessibleWorkspaceNames() {
        return new String[] {"default", "live"};
    }

    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void importXML(String parentAbsPath, InputStream in, int uuidBehavior) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void createWorkspace(String name) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void createWorkspace(String name, String srcWorkspace) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void deleteWorkspace(String name) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }
}
