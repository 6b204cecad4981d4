// Stand-in for the host CMS API: a value given as a string with its property type.
package org.jahia.services.content.nodetypes;

import javax.jcr.PropertyType;

import org.apache.jackrabbit.value.StringValue;

public class ValueImpl extends StringValue {

    private final int type;

    public ValueImpl(String s, int type, boolean isConstraint) {
        super(s);
        this.type = type;
    }

    public ValueImpl(String s) {
        this(s, PropertyType.STRING, false);
    }

    public int getType() {
        return type;
    }
}
