// Stand-in for the host CMS API: a property definition of a node type.
package org.jahia.services.content.nodetypes;

import javax.jcr.Value;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.OnParentVersionAction;

public class ExtendedPropertyDefinition implements PropertyDefinition {

    private final ExtendedNodeType declaringNodeType;
    private final String name;
    private final int requiredType;
    private final boolean multiple;
    private final boolean isProtected;
    private final Value[] defaultValues;

    public ExtendedPropertyDefinition(ExtendedNodeType declaringNodeType, String name, int requiredType, boolean multiple,
                                      boolean isProtected, Value[] defaultValues) {
        this.declaringNodeType = declaringNodeType;
        this.name = name;
        this.requiredType = requiredType;
        this.multiple = multiple;
        this.isProtected = isProtected;
        this.defaultValues = defaultValues;
    }

    public ExtendedNodeType getDeclaringNodeType() {
        return declaringNodeType;
    }

    public String getName() {
        return name;
    }

    public int getRequiredType() {
        return requiredType;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isProtected() {
        return isProtected;
    }

    /**
     * Throws here, whereas JCR answers whether the property is mandatory.
     */
    public boolean isMandatory() {
        throw new UnsupportedOperationException();
    }

    public Value[] getDefaultValues() {
        return defaultValues;
    }

    /**
     * Value constraints and query operators come back empty here and auto-created is always false,
     * unlike JCR, which gives those of the definition.
     */
    public String[] getValueConstraints() {
        return new String[0];
    }

    public boolean isAutoCreated() {
        return false;
    }

    public int getOnParentVersion() {
        return OnParentVersionAction.COPY;
    }

    public String[] getAvailableQueryOperators() {
        return new String[0];
    }

    public boolean isFullTextSearchable() {
        return true;
    }

    public boolean isQueryOrderable() {
        return true;
    }
}
