// Stand-in for the host CMS API: a content node seen through a session (in memory; external nodes override the data access).
package org.jahia.services.content;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.version.Version;

import org.apache.jackrabbit.commons.AbstractNode;
import org.apache.jackrabbit.commons.ItemNameMatcher;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.decorator.JCRUserNode;
import org.jahia.services.content.nodetypes.ExtendedNodeType;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;

public class JCRNodeWrapper extends AbstractNode implements JCRItemWrapper {

    public static class Data {
        final String id;
        final String name;
        final Data parent;
        final String type;
        final List<String> mixins = new ArrayList<String>();
        final Map<String, Data> children = new LinkedHashMap<String, Data>();
        final Map<String, Value[]> props = new LinkedHashMap<String, Value[]>();
        final Set<String> multiple = new HashSet<String>();

        Data(String name, Data parent, String type) {
            this.id = UUID.randomUUID().toString();
            this.name = name;
            this.parent = parent;
            this.type = type;
        }

        String path() {
            if (parent == null) {
                return "/";
            }
            return (parent.parent == null ? "" : parent.path()) + "/" + name;
        }
    }

    protected final JCRSessionWrapper session;
    protected final Data data;

    public JCRNodeWrapper(JCRSessionWrapper session, Data data) {
        this.session = session;
        this.data = data;
    }

    // data access, overridden by nodes that come from elsewhere

    public String getName() throws RepositoryException {
        return data.name;
    }

    public String getPath() {
        return data.path();
    }

    public String getIdentifier() throws RepositoryException {
        return data.id;
    }

    public JCRNodeWrapper getParent() throws ItemNotFoundException, RepositoryException {
        if (data.parent == null) {
            throw new ItemNotFoundException("root has no parent");
        }
        return session.getNode(data.parent.path());
    }

    public String getPrimaryNodeTypeName() throws RepositoryException {
        return data.type;
    }

    public List<String> getMixinNodeTypeNames() throws RepositoryException {
        return new ArrayList<String>(data.mixins);
    }

    protected Value[] values(String name) throws RepositoryException {
        return data.props.get(name);
    }

    protected boolean multiple(String name) throws RepositoryException {
        return data.multiple.contains(name);
    }

    protected Collection<String> propertyNames() throws RepositoryException {
        return new ArrayList<String>(data.props.keySet());
    }

    protected Collection<String> childNames() throws RepositoryException {
        List<String> names = new ArrayList<String>(data.children.keySet());
        String prefix = data.parent == null ? "/" : getPath() + "/";
        for (String mount : JCRSessionFactory.getInstance().getMountPoints().keySet()) {
            if (mount.startsWith(prefix) && mount.length() > prefix.length() && mount.indexOf('/', prefix.length()) < 0
                    && !names.contains(mount.substring(prefix.length()))) {
                names.add(mount.substring(prefix.length()));
            }
        }
        return names;
    }

    protected JCRNodeWrapper child(String name) throws RepositoryException {
        String path = (data.parent == null ? "" : getPath()) + "/" + name;
        JCRNodeWrapper mounted = session.getMountedNode(path);
        if (mounted != null) {
            return mounted;
        }
        Data d = data.children.get(name);
        return d == null ? null : session.wrap(d);
    }

    public JCRNodeWrapper resolveReference(String value) throws RepositoryException {
        if (value.startsWith("/")) {
            return session.getNode(value);
        }
        try {
            return session.getNodeByIdentifier(value);
        } catch (ItemNotFoundException e) {
            return getNode(value);
        }
    }

    public JCRNodeWrapper addNode(String relPath, String type) throws RepositoryException {
        int i = relPath.lastIndexOf('/');
        if (i > 0) {
            return getNode(relPath.substring(0, i)).addNode(relPath.substring(i + 1), type);
        }
        // Any existing child name throws ItemExistsException here, even where the node type would
        // allow same-name siblings in JCR, so no node ever has a sibling of the same name.
        if (data.children.containsKey(relPath)) {
            throw new javax.jcr.ItemExistsException(relPath);
        }
        Data d = new Data(relPath, data, type);
        data.children.put(relPath, d);
        session.getStore().put(d.id, d);
        return session.wrap(d);
    }

    public void remove() throws RepositoryException {
        // Removing the root is silently ignored here, where JCR refuses it with an exception, and
        // a removal takes effect in the shared data at once rather than waiting for a save.
        if (data.parent != null) {
            data.parent.children.remove(data.name);
            unregister(data);
        }
    }

    private void unregister(Data d) {
        session.getStore().remove(d.id);
        for (Data c : d.children.values()) {
            unregister(c);
        }
    }

    public JCRPropertyWrapper setProperty(String name, Value value) throws RepositoryException {
        if (value == null) {
            data.props.remove(name);
            return null;
        }
        checkDeclared(name);
        // JCR throws ValueFormatException when a multi-valued property is given a single value,
        // but here the property is replaced and becomes single-valued.
        data.props.put(name, new Value[] {value});
        data.multiple.remove(name);
        return getProperty(name);
    }

    public JCRPropertyWrapper setProperty(String name, Value[] values) throws RepositoryException {
        if (values == null) {
            data.props.remove(name);
            return null;
        }
        checkDeclared(name);
        // The same holds the other way: a single-valued property is replaced by a multi-valued one
        // instead of causing a ValueFormatException.
        data.props.put(name, values.clone());
        data.multiple.add(name);
        return getProperty(name);
    }

    private void checkDeclared(String name) throws RepositoryException {
        if (undeclared(name)) {
            throw new ConstraintViolationException("No property definition for " + name + " on " + getPath());
        }
    }

    public void addMixin(String mixinName) throws RepositoryException {
        // No check is made that the mixin type exists or may be added, where JCR throws
        // NoSuchNodeTypeException or ConstraintViolationException.
        if (!data.mixins.contains(mixinName)) {
            data.mixins.add(mixinName);
        }
    }

    public void removeMixin(String mixinName) throws RepositoryException {
        data.mixins.remove(mixinName);
    }

    // behaviour built on the data access

    public JCRSessionWrapper getSession() {
        return session;
    }

    public JCRNodeWrapper getRealNode() {
        return this;
    }

    public List<String> getNodeTypes() throws RepositoryException {
        List<String> l = new ArrayList<String>();
        l.add(getPrimaryNodeTypeName());
        l.addAll(getMixinNodeTypeNames());
        return l;
    }

    public ExtendedNodeType getPrimaryNodeType() throws RepositoryException {
        return NodeTypeRegistry.getInstance().getNodeType(getPrimaryNodeTypeName());
    }

    public boolean isNodeType(String type) throws RepositoryException {
        for (String t : getNodeTypes()) {
            if (NodeTypeRegistry.getInstance().isNodeType(t, type)) {
                return true;
            }
        }
        return false;
    }

    protected ExtendedPropertyDefinition definition(String name) throws RepositoryException {
        for (String type : getNodeTypes()) {
            try {
                ExtendedPropertyDefinition d = NodeTypeRegistry.getInstance().getNodeType(type).getPropertyDefinition(name);
                if (d != null) {
                    return d;
                }
            } catch (NoSuchNodeTypeException e) {
                // type without definitions
            }
        }
        return null;
    }

    /** As on the host, a node of a module's type holds only the properties that its types and mixins define. */
    protected boolean undeclared(String name) throws RepositoryException {
        try {
            return !"system-jahia".equals(getPrimaryNodeType().getSystemId()) && definition(name) == null;
        } catch (NoSuchNodeTypeException e) {
            return false;
        }
    }

    public boolean canAddMixin(String mixinName) throws RepositoryException {
        // Always true here, where JCR checks whether the mixin can actually be added to this node.
        return true;
    }

    public JCRPropertyWrapper getProperty(String relPath) throws PathNotFoundException, RepositoryException {
        int i = relPath.lastIndexOf('/');
        if (i >= 0) {
            return getNode(relPath.substring(0, i)).getProperty(relPath.substring(i + 1));
        }
        Value[] v = values(relPath);
        if (v == null) {
            throw new PathNotFoundException(getPath() + "/" + relPath);
        }
        return new JCRPropertyWrapper(this, relPath, v, multiple(relPath));
    }

    public String getPropertyAsString(String name) {
        try {
            if (!hasProperty(name)) {
                return null;
            }
            JCRPropertyWrapper p = getProperty(name);
            if (!p.isMultiple()) {
                return p.getString();
            }
            StringBuilder b = new StringBuilder();
            for (Value v : p.getValues()) {
                b.append(b.length() > 0 ? " " : "").append(v.getString());
            }
            return b.toString();
        } catch (RepositoryException e) {
            return null;
        }
    }

    public PropertyIterator getProperties() throws RepositoryException {
        List<Property> l = new ArrayList<Property>();
        for (String n : propertyNames()) {
            l.add(getProperty(n));
        }
        return new PropertyIteratorAdapter(l);
    }

    public JCRNodeWrapper getNode(String relPath) throws PathNotFoundException, RepositoryException {
        JCRNodeWrapper n = this;
        for (String part : relPath.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            JCRNodeWrapper next;
            if ("..".equals(part)) {
                next = n.getParent();
            } else {
                next = n.child(part);
            }
            if (next == null) {
                throw new PathNotFoundException(getPath() + "/" + relPath);
            }
            n = next;
        }
        return n;
    }

    public JCRNodeIteratorWrapper getNodes() throws RepositoryException {
        return getNodes(new String[] {"*"});
    }

    public JCRNodeIteratorWrapper getNodes(String namePattern) throws RepositoryException {
        return getNodes(new String[] {namePattern});
    }

    public JCRNodeIteratorWrapper getNodes(String[] nameGlobs) throws RepositoryException {
        List<JCRNodeWrapper> l = new ArrayList<JCRNodeWrapper>();
        for (String n : childNames()) {
            if (ItemNameMatcher.matches(n, nameGlobs)) {
                JCRNodeWrapper c = child(n);
                if (c != null) {
                    l.add(c);
                }
            }
        }
        return new JCRNodeIteratorWrapper(l);
    }

    public JCRNodeWrapper addNode(String relPath) throws RepositoryException {
        return addNode(relPath, "nt:unstructured");
    }

    public JCRPropertyWrapper setProperty(String name, String value) throws RepositoryException {
        return setProperty(name, value == null ? null : session.getValueFactory().createValue(value));
    }

    public JCRPropertyWrapper setProperty(String name, String[] values) throws RepositoryException {
        if (values == null) {
            return setProperty(name, (Value[]) null);
        }
        Value[] v = new Value[values.length];
        for (int i = 0; i < values.length; i++) {
            v[i] = session.getValueFactory().createValue(values[i]);
        }
        return setProperty(name, v);
    }

    public JCRPropertyWrapper setProperty(String name, java.util.Calendar value) throws RepositoryException {
        return setProperty(name, value == null ? null : session.getValueFactory().createValue(value));
    }

    public JCRPropertyWrapper setProperty(String name, Node value) throws RepositoryException {
        return setProperty(name, value == null ? null
                : session.getValueFactory().createValue(value.getIdentifier(), javax.jcr.PropertyType.REFERENCE));
    }

    public JCRPropertyWrapper setProperty(String name, BigDecimal value) throws RepositoryException {
        return setProperty(name, value == null ? null : session.getValueFactory().createValue(value));
    }

    public JCRPropertyWrapper setProperty(String name, Binary value) throws RepositoryException {
        return setProperty(name, value == null ? null : session.getValueFactory().createValue(value));
    }

    public String getDisplayableName() {
        String title = getPropertyAsString("jcr:title");
        if (title != null && !title.isEmpty()) {
            return title;
        }
        try {
            return getName();
        } catch (RepositoryException e) {
            return null;
        }
    }

    public JCRSiteNode getResolveSite() throws RepositoryException {
        String[] parts = getPath().split("/");
        if (parts.length > 2 && "sites".equals(parts[1])) {
            JCRNodeWrapper site = session.getNode("/sites/" + parts[2]);
            if (site instanceof JCRSiteNode) {
                return (JCRSiteNode) site;
            }
        }
        return null;
    }

    public List<JCRItemWrapper> getAncestors() throws RepositoryException {
        List<JCRItemWrapper> l = new ArrayList<JCRItemWrapper>();
        String path = getPath();
        if (!"/".equals(path)) {
            l.add(session.getRootNode());
            String[] parts = path.substring(1).split("/");
            StringBuilder p = new StringBuilder();
            for (int i = 0; i < parts.length - 1; i++) {
                p.append('/').append(parts[i]);
                l.add(session.getNode(p.toString()));
            }
        }
        return l;
    }

    public JCRUserNode getUser() {
        return new JCRUserNode(session.getUser());
    }

    public boolean isSame(Item otherItem) throws RepositoryException {
        return otherItem instanceof Node && getIdentifier().equals(((Node) otherItem).getIdentifier());
    }

    public boolean isNew() {
        // Always false here, even for a node just added and not yet saved, which JCR reports as
        // new.
        return false;
    }

    public boolean isModified() {
        // Always false here, even after a property has been set, which JCR reports as a pending
        // modification.
        return false;
    }

    public void save() throws RepositoryException {
        // Saves every pending change of the session, where JCR's Item.save covers only this node
        // and its descendants.
        session.save();
    }

    /**
     * Does nothing here, so refresh(false) does not discard changes as it does in JCR.
     */
    public void refresh(boolean keepChanges) {
    }

    public int getIndex() {
        // Always 1, matching the absence of same-name siblings in this stub.
        return 1;
    }

    public String toString() {
        return getPath();
    }

    public boolean equals(Object o) {
        try {
            return o instanceof JCRNodeWrapper && getIdentifier().equals(((JCRNodeWrapper) o).getIdentifier());
        } catch (RepositoryException e) {
            return false;
        }
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    // members nothing calls

    public PropertyIterator getProperties(String namePattern) {
        // From here to the end, calls throw instead of answering, including getProperties with
        // patterns, getReferences, getPrimaryItem, getDefinition and setProperty with a stream,
        // all of which JCR repositories provide.
        throw new UnsupportedOperationException();
    }

    public PropertyIterator getProperties(String[] nameGlobs) {
        throw new UnsupportedOperationException();
    }

    public PropertyIterator getReferences() {
        throw new UnsupportedOperationException();
    }

    public PropertyIterator getReferences(String name) {
        throw new UnsupportedOperationException();
    }

    public PropertyIterator getWeakReferences() {
        throw new UnsupportedOperationException();
    }

    public PropertyIterator getWeakReferences(String name) {
        throw new UnsupportedOperationException();
    }

    public Item getPrimaryItem() {
        throw new UnsupportedOperationException();
    }

    public NodeDefinition getDefinition() {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String name, InputStream value) {
        throw new UnsupportedOperationException();
    }

    public void setPrimaryType(String nodeTypeName) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void orderBefore(String srcChildRelPath, String destChildRelPath) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public Version checkin() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void checkout() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void doneMerge(Version version) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void cancelMerge(Version version) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void restore(Version version, String relPath, boolean removeExisting) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void update(String srcWorkspace) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public NodeIterator merge(String srcWorkspace, boolean bestEffort) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public String getCorrespondingNodePath(String workspaceName) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public NodeIterator getSharedSet() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void removeSharedSet() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void removeShare() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public Version getBaseVersion() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public Lock lock(boolean isDeep, boolean isSessionScoped) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public Lock getLock() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void unlock() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public void followLifecycleTransition(String transition) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public String[] getAllowedLifecycleTransistions() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }
}
