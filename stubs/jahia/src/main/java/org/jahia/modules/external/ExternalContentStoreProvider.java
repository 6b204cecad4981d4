// Stand-in for the host CMS API (external provider): mounts an ExternalDataSource at a path and answers reads and queries from it.
package org.jahia.modules.external;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.query.qom.And;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.DescendantNode;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Source;

import org.jahia.exceptions.JahiaInitializationException;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.JCRStoreProvider;

public class ExternalContentStoreProvider extends JCRStoreProvider {

    private static final ThreadLocal<ExternalSessionImpl> CURRENT_SESSION = new ThreadLocal<ExternalSessionImpl>();

    private ExternalDataSource dataSource;
    private List<String> overridableItems = new ArrayList<String>();
    private List<String> extendableTypes = new ArrayList<String>();
    private final Map<String, String> internalIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> externalIds = new ConcurrentHashMap<String, String>();

    public static ExternalSessionImpl getCurrentSession() {
        return CURRENT_SESSION.get();
    }

    public ExternalDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ExternalDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The flag is ignored in this stub, so no lock support is ever set up; the real provider keeps
     * it and uses it when external nodes are locked.
     */
    public void setLockSupport(boolean lockSupport) {
    }

    public List<String> getOverridableItems() {
        return overridableItems;
    }

    public void setOverridableItems(List<String> overridableItems) {
        this.overridableItems = overridableItems;
    }

    /**
     * The list is dropped in this stub, unlike the real provider, which keeps it to decide which
     * items may not be overridden.
     */
    public void setNonOverridableItems(List<String> nonOverridableItems) {
    }

    public List<String> getExtendableTypes() {
        return extendableTypes;
    }

    public void setExtendableTypes(List<String> extendableTypes) {
        this.extendableTypes = extendableTypes;
    }

    public void start() throws JahiaInitializationException {
        if (dataSource == null) {
            throw new JahiaInitializationException("No data source for provider " + getKey());
        }
        if (dataSource instanceof ExternalDataSource.Initializable) {
            ((ExternalDataSource.Initializable) dataSource).start();
        }
        super.start();
    }

    public void stop() {
        boolean mounted = isMounted();
        super.stop();
        if (mounted && dataSource instanceof ExternalDataSource.Initializable) {
            ((ExternalDataSource.Initializable) dataSource).stop();
        }
    }

    protected Object createProviderSession(JCRSessionWrapper session) {
        return new ExternalSessionImpl();
    }

    public String getInternalIdentifier(String externalId) {
        if (dataSource.isSupportsUuid()) {
            return externalId;
        }
        String id = internalIds.get(externalId);
        if (id == null) {
            id = UUID.nameUUIDFromBytes((getKey() + ":" + externalId).getBytes(StandardCharsets.UTF_8)).toString();
            internalIds.put(externalId, id);
            externalIds.put(id, externalId);
        }
        return id;
    }

    public JCRNodeWrapper getNode(final JCRSessionWrapper session, final String relPath) throws RepositoryException {
        ExternalData data = call(session, new Call<ExternalData>() {
            public ExternalData run() throws RepositoryException {
                return dataSource.getItemByPath(relPath);
            }
        });
        if (data == null) {
            throw new PathNotFoundException(getMountPoint() + relPath);
        }
        return new ExternalNodeImpl(session, this, data);
    }

    public JCRNodeWrapper getNodeByIdentifier(JCRSessionWrapper session, String identifier) throws RepositoryException {
        String externalId = dataSource.isSupportsUuid() ? identifier : externalIds.get(identifier);
        return externalId == null ? null : getNodeByExternalId(session, externalId);
    }

    JCRNodeWrapper resolveExternalReference(JCRSessionWrapper session, String value) throws RepositoryException {
        JCRNodeWrapper n = getNodeByExternalId(session, value);
        return n != null || !value.startsWith("/") ? n : getNode(session, value);
    }

    private JCRNodeWrapper getNodeByExternalId(JCRSessionWrapper session, final String externalId) throws RepositoryException {
        try {
            ExternalData data = call(session, new Call<ExternalData>() {
                public ExternalData run() throws RepositoryException {
                    return dataSource.getItemByIdentifier(externalId);
                }
            });
            return data == null ? null : new ExternalNodeImpl(session, this, data);
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    List<String> getChildren(JCRSessionWrapper session, final String path) throws RepositoryException {
        List<String> children = call(session, new Call<List<String>>() {
            public List<String> run() throws RepositoryException {
                return dataSource.getChildren(path);
            }
        });
        return children != null ? children : new ArrayList<String>();
    }

    public List<JCRNodeWrapper> search(JCRSessionWrapper session, String nodeType, Source source, Constraint constraint,
                                       Ordering[] orderings, long limit, long offset) throws RepositoryException {
        if (!(dataSource instanceof ExternalDataSource.Searchable) || dataSource.getSupportedNodeTypes() == null
                || !dataSource.getSupportedNodeTypes().contains(nodeType)) {
            return null;
        }
        final ExternalQuery query = new ExternalQuery(source, relative(session.getWorkspace().getQueryManager().getQOMFactory(), constraint),
                orderings, limit, offset);
        List<String> paths = call(session, new Call<List<String>>() {
            public List<String> run() throws RepositoryException {
                return ((ExternalDataSource.Searchable) dataSource).search(query);
            }
        });
        List<JCRNodeWrapper> nodes = new ArrayList<JCRNodeWrapper>();
        if (paths != null) {
            for (String path : paths) {
                try {
                    nodes.add(getNode(session, path));
                } catch (PathNotFoundException e) {
                    // the item went away between search and read
                }
            }
        }
        return nodes;
    }

    /** Descendant-node constraints reach the data source with ancestor paths relative to the mount point. */
    private Constraint relative(QueryObjectModelFactory f, Constraint c) throws RepositoryException {
        if (c instanceof And) {
            return f.and(relative(f, ((And) c).getConstraint1()), relative(f, ((And) c).getConstraint2()));
        }
        if (c instanceof DescendantNode && ((DescendantNode) c).getAncestorPath().startsWith(getMountPoint())) {
            String path = ((DescendantNode) c).getAncestorPath().substring(getMountPoint().length());
            return f.descendantNode(((DescendantNode) c).getSelectorName(), path.isEmpty() ? "/" : path);
        }
        return c;
    }

    private interface Call<T> {
        T run() throws RepositoryException;
    }

    private <T> T call(JCRSessionWrapper session, Call<T> call) throws RepositoryException {
        ExternalSessionImpl previous = CURRENT_SESSION.get();
        CURRENT_SESSION.set((ExternalSessionImpl) session.getProviderSession(this));
        try {
            return call.run();
        } finally {
            if (previous != null) {
                CURRENT_SESSION.set(previous);
            } else {
                CURRENT_SESSION.remove();
            }
        }
    }
}
