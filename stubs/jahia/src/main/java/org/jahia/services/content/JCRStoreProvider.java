// Stand-in for the host CMS API: a content provider mounted at a path of the repository.
package org.jahia.services.content;

import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.Source;

import org.jahia.exceptions.JahiaInitializationException;

public class JCRStoreProvider {

    private String key;
    private String mountPoint;
    private JCRSessionFactory sessionFactory;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    /**
     * The flag is ignored here, while Jahia keeps it on the provider.
     */
    public void setDynamicallyMounted(boolean dynamicallyMounted) {
    }

    public JCRSessionFactory getSessionFactory() {
        return sessionFactory != null ? sessionFactory : JCRSessionFactory.getInstance();
    }

    public void setSessionFactory(JCRSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void start() throws JahiaInitializationException {
        if (mountPoint == null) {
            throw new JahiaInitializationException("No mount point for provider " + key);
        }
        getSessionFactory().getMountPoints().put(mountPoint, this);
    }

    public void stop() {
        if (mountPoint != null && getSessionFactory().getMountPoints().get(mountPoint) == this) {
            getSessionFactory().getMountPoints().remove(mountPoint);
        }
    }

    public boolean isMounted() {
        return mountPoint != null && getSessionFactory().getMountPoints().get(mountPoint) == this;
    }

    /**
     * Always throws PathNotFoundException here, whereas a real provider returns the node found
     * under its mount point.
     */
    public JCRNodeWrapper getNode(JCRSessionWrapper session, String relPath) throws RepositoryException {
        throw new PathNotFoundException(mountPoint + relPath);
    }

    public JCRNodeWrapper getNodeByIdentifier(JCRSessionWrapper session, String identifier) throws RepositoryException {
        return null;
    }

    public List<JCRNodeWrapper> search(JCRSessionWrapper session, String nodeType, Source source, Constraint constraint,
                                       Ordering[] orderings, long limit, long offset) throws RepositoryException {
        return null;
    }

    protected Object createProviderSession(JCRSessionWrapper session) {
        return null;
    }
}
