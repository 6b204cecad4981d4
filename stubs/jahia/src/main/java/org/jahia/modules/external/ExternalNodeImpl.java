// Stand-in for the host CMS API (external provider): a read-only node built from an ExternalData of a mounted provider.
package org.jahia.modules.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRPropertyWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;

public class ExternalNodeImpl extends JCRNodeWrapper {

    private final ExternalContentStoreProvider provider;
    private final ExternalData externalData;

    public ExternalNodeImpl(JCRSessionWrapper session, ExternalContentStoreProvider provider, ExternalData data) {
        super(session, null);
        this.provider = provider;
        this.externalData = data;
    }

    public ExternalData getData() {
        return externalData;
    }

    public String getName() {
        if ("/".equals(externalData.getPath())) {
            String m = provider.getMountPoint();
            return m.substring(m.lastIndexOf('/') + 1);
        }
        return externalData.getName();
    }

    public String getPath() {
        return provider.getMountPoint() + ("/".equals(externalData.getPath()) ? "" : externalData.getPath());
    }

    public String getIdentifier() {
        return provider.getInternalIdentifier(externalData.getId());
    }

    public JCRNodeWrapper getParent() throws RepositoryException {
        String path = getPath();
        if (path.lastIndexOf('/') <= 0) {
            return session.getRootNode();
        }
        return session.getNode(path.substring(0, path.lastIndexOf('/')));
    }

    public String getPrimaryNodeTypeName() {
        return externalData.getType();
    }

    public List<String> getMixinNodeTypeNames() {
        return externalData.getMixin() != null ? new ArrayList<String>(externalData.getMixin()) : new ArrayList<String>();
    }

    private String[] rawValues(String name) throws RepositoryException {
        if (undeclared(name)) {
            return null;
        }
        Map<String, Map<String, String[]>> i18n = externalData.getI18nProperties();
        if (i18n != null) {
            for (Locale l : new Locale[] {session.getLocale(), session.getFallbackLocale()}) {
                if (l != null) {
                    Map<String, String[]> p = i18n.containsKey(l.toString()) ? i18n.get(l.toString()) : i18n.get(l.getLanguage());
                    if (p != null && p.containsKey(name)) {
                        return p.get(name);
                    }
                }
            }
        }
        return externalData.getProperties() != null ? externalData.getProperties().get(name) : null;
    }

    protected Value[] values(String name) throws RepositoryException {
        String[] raw = rawValues(name);
        if (raw == null) {
            return null;
        }
        ExtendedPropertyDefinition d = definition(name);
        int type = d == null || d.getRequiredType() == PropertyType.UNDEFINED ? PropertyType.STRING : d.getRequiredType();
        ValueFactory f = session.getValueFactory();
        Value[] v = new Value[raw.length];
        for (int i = 0; i < raw.length; i++) {
            String s = raw[i];
            if (type == PropertyType.REFERENCE || type == PropertyType.WEAKREFERENCE) {
                s = provider.getInternalIdentifier(s);
            }
            try {
                v[i] = f.createValue(s, type);
            } catch (ValueFormatException e) {
                v[i] = f.createValue(s);
            }
        }
        return v;
    }

    protected boolean multiple(String name) throws RepositoryException {
        ExtendedPropertyDefinition d = definition(name);
        if (d != null) {
            return d.isMultiple();
        }
        String[] raw = rawValues(name);
        return raw != null && raw.length != 1;
    }

    protected Collection<String> propertyNames() throws RepositoryException {
        Set<String> names = new LinkedHashSet<String>();
        if (externalData.getProperties() != null) {
            names.addAll(externalData.getProperties().keySet());
        }
        Map<String, Map<String, String[]>> i18n = externalData.getI18nProperties();
        if (i18n != null) {
            for (Locale l : new Locale[] {session.getLocale(), session.getFallbackLocale()}) {
                if (l != null) {
                    Map<String, String[]> p = i18n.containsKey(l.toString()) ? i18n.get(l.toString()) : i18n.get(l.getLanguage());
                    if (p != null) {
                        names.addAll(p.keySet());
                    }
                }
            }
        }
        for (Iterator<String> it = names.iterator(); it.hasNext(); ) {
            if (undeclared(it.next())) {
                it.remove();
            }
        }
        return names;
    }

    protected Collection<String> childNames() throws RepositoryException {
        return provider.getChildren(session, externalData.getPath());
    }

    protected JCRNodeWrapper child(String name) throws RepositoryException {
        try {
            return provider.getNode(session, ("/".equals(externalData.getPath()) ? "" : externalData.getPath()) + "/" + name);
        } catch (PathNotFoundException e) {
            return null;
        }
    }

    public JCRNodeWrapper resolveReference(String value) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(value);
        } catch (ItemNotFoundException e) {
            JCRNodeWrapper n = provider.resolveExternalReference(session, value);
            return n != null ? n : super.resolveReference(value);
        }
    }

    /**
     * This and the other write methods below always throw in this stub, whereas the real external
     * node can add, change and remove content when its data source supports writing.
     */
    public JCRNodeWrapper addNode(String relPath, String type) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }

    public void remove() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }

    public JCRPropertyWrapper setProperty(String name, Value value) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }

    public JCRPropertyWrapper setProperty(String name, Value[] values) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }

    public void addMixin(String mixinName) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }

    public void removeMixin(String mixinName) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("read-only external node " + getPath());
    }
}
