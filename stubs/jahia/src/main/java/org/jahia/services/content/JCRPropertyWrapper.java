// Stand-in for the host CMS API: a property of a wrapped node, holding its values.
package org.jahia.services.content;

import javax.jcr.Item;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.commons.AbstractProperty;

public class JCRPropertyWrapper extends AbstractProperty implements JCRItemWrapper {

    private final JCRNodeWrapper parent;
    private final String name;
    private final Value[] values;
    private final boolean multiple;

    public JCRPropertyWrapper(JCRNodeWrapper parent, String name, Value[] values, boolean multiple) {
        this.parent = parent;
        this.name = name;
        this.values = values;
        this.multiple = multiple;
    }

    public String getName() {
        return name;
    }

    public JCRNodeWrapper getParent() {
        return parent;
    }

    public JCRSessionWrapper getSession() {
        return parent.getSession();
    }

    public String getPath() {
        String p = parent.getPath();
        return ("/".equals(p) ? "" : p) + "/" + name;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public Value getValue() throws RepositoryException {
        if (multiple) {
            throw new ValueFormatException(getPath() + " is multi-valued");
        }
        return values.length == 0 ? null : new JCRValueWrapper(values[0]);
    }

    public JCRValueWrapper[] getValues() throws RepositoryException {
        JCRValueWrapper[] v = new JCRValueWrapper[values.length];
        for (int i = 0; i < values.length; i++) {
            v[i] = new JCRValueWrapper(values[i]);
        }
        return v;
    }

    public int getType() throws RepositoryException {
        return values.length == 0 ? javax.jcr.PropertyType.STRING : values[0].getType();
    }

    public java.math.BigDecimal getDecimal() throws RepositoryException {
        return getValue().getDecimal();
    }

    public javax.jcr.Binary getBinary() throws RepositoryException {
        return getValue().getBinary();
    }

    public JCRNodeWrapper getNode() throws RepositoryException {
        return parent.resolveReference(getValue().getString());
    }

    public void setValue(java.math.BigDecimal value) throws RepositoryException {
        parent.setProperty(name, value);
    }

    public void setValue(javax.jcr.Binary value) throws RepositoryException {
        parent.setProperty(name, value);
    }

    public PropertyDefinition getDefinition() {
        // Throws here, where JCR returns the definition that governs this property.
        throw new UnsupportedOperationException();
    }

    public boolean isNew() {
        return false;
    }

    public boolean isModified() {
        return false;
    }

    public boolean isSame(Item otherItem) throws RepositoryException {
        return otherItem instanceof Property && getPath().equals(otherItem.getPath());
    }

    public void save() throws RepositoryException {
        // Saves the whole session, not only this property as JCR's Item.save would.
        parent.getSession().save();
    }

    public void refresh(boolean keepChanges) {
    }

    public String toString() {
        return getPath();
    }
}
