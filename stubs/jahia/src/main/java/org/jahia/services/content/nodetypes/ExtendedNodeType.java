// Stand-in for the host CMS API: a node type with its supertypes, property definitions and module.
package org.jahia.services.content.nodetypes;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Value;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import org.jahia.data.templates.JahiaTemplatesPackage;

public class ExtendedNodeType implements NodeType {

    private final String name;
    private final String systemId;
    private final boolean mixin;
    private final List<String> declaredSupertypeNames = new ArrayList<String>();
    private final List<ExtendedPropertyDefinition> declaredProperties = new ArrayList<ExtendedPropertyDefinition>();
    private JahiaTemplatesPackage templatePackage;

    public ExtendedNodeType(String name, String systemId, boolean mixin, List<String> supertypes) {
        this.name = name;
        this.systemId = systemId;
        this.mixin = mixin;
        if (supertypes != null) {
            declaredSupertypeNames.addAll(supertypes);
        }
    }

    public String getName() {
        return name;
    }

    public String getSystemId() {
        return systemId;
    }

    public boolean isMixin() {
        return mixin;
    }

    public JahiaTemplatesPackage getTemplatePackage() {
        return templatePackage;
    }

    public void setTemplatePackage(JahiaTemplatesPackage templatePackage) {
        this.templatePackage = templatePackage;
    }

    public void addPropertyDefinition(ExtendedPropertyDefinition definition) {
        declaredProperties.add(definition);
    }

    /**
     * Throws here, whereas JCR returns the names of the declared supertypes, which this class does
     * hold.
     */
    public String[] getDeclaredSupertypeNames() {
        throw new UnsupportedOperationException();
    }

    public boolean isNodeType(String nodeTypeName) {
        if (name.equals(nodeTypeName) || (!mixin && "nt:base".equals(nodeTypeName))) {
            return true;
        }
        for (String s : declaredSupertypeNames) {
            if (s.equals(nodeTypeName)) {
                return true;
            }
            try {
                if (NodeTypeRegistry.getInstance().getNodeType(s).isNodeType(nodeTypeName)) {
                    return true;
                }
            } catch (NoSuchNodeTypeException e) {
                // unknown supertype: only its name counts
            }
        }
        return false;
    }

    /**
     * Throws here, while in JCR this lists every supertype, direct or inherited.
     */
    public NodeType[] getSupertypes() {
        throw new UnsupportedOperationException();
    }

    public ExtendedNodeType[] getDeclaredSupertypes() {
        List<ExtendedNodeType> l = new ArrayList<ExtendedNodeType>();
        for (String s : declaredSupertypeNames) {
            try {
                l.add(NodeTypeRegistry.getInstance().getNodeType(s));
            } catch (NoSuchNodeTypeException e) {
                // unknown supertype
            }
        }
        return l.toArray(new ExtendedNodeType[l.size()]);
    }

    public List<ExtendedNodeType> getSubtypesAsList() {
        List<ExtendedNodeType> l = new ArrayList<ExtendedNodeType>();
        for (ExtendedNodeType t : NodeTypeRegistry.getInstance().getAllTypes()) {
            if (t != this && t.isNodeType(name)) {
                l.add(t);
            }
        }
        return l;
    }

    public NodeTypeIterator getSubtypes() {
        throw new UnsupportedOperationException();
    }

    public NodeTypeIterator getDeclaredSubtypes() {
        throw new UnsupportedOperationException();
    }

    public ExtendedPropertyDefinition[] getDeclaredPropertyDefinitions() {
        return declaredProperties.toArray(new ExtendedPropertyDefinition[declaredProperties.size()]);
    }

    public ExtendedPropertyDefinition[] getPropertyDefinitions() {
        List<ExtendedPropertyDefinition> l = new ArrayList<ExtendedPropertyDefinition>(declaredProperties);
        for (ExtendedNodeType t : getDeclaredSupertypes()) {
            for (ExtendedPropertyDefinition d : t.getPropertyDefinitions()) {
                l.add(d);
            }
        }
        return l.toArray(new ExtendedPropertyDefinition[l.size()]);
    }

    public ExtendedPropertyDefinition getPropertyDefinition(String propertyName) {
        for (ExtendedPropertyDefinition d : getPropertyDefinitions()) {
            if (d.getName().equals(propertyName)) {
                return d;
            }
        }
        return null;
    }

    /**
     * JCR reads these flags from the type's definition, but this stub fixes isAbstract at false
     * and orderable children and queryable at true.
     */
    public boolean isAbstract() {
        return false;
    }

    public boolean hasOrderableChildNodes() {
        return true;
    }

    public boolean isQueryable() {
        return true;
    }

    public String getPrimaryItemName() {
        return null;
    }

    /**
     * No child node definitions are ever returned here, even where JCR would list those of the
     * type.
     */
    public NodeDefinition[] getDeclaredChildNodeDefinitions() {
        return new NodeDefinition[0];
    }

    public NodeDefinition[] getChildNodeDefinitions() {
        return new NodeDefinition[0];
    }

    /**
     * All can* checks answer true here, while JCR tests names and values against the type's
     * definitions.
     */
    public boolean canSetProperty(String propertyName, Value value) {
        return true;
    }

    public boolean canSetProperty(String propertyName, Value[] values) {
        return true;
    }

    public boolean canAddChildNode(String childNodeName) {
        return true;
    }

    public boolean canAddChildNode(String childNodeName, String nodeTypeName) {
        return true;
    }

    public boolean canRemoveItem(String itemName) {
        return true;
    }

    public boolean canRemoveNode(String nodeName) {
        return true;
    }

    public boolean canRemoveProperty(String propertyName) {
        return true;
    }

    public String toString() {
        return name;
    }
}
