// Stand-in for the host CMS API: a value given as a string with its property type.
package org.jahia.services.content.nodetypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.value.StringValue;

public class ValueImpl implements Value {

    private final StringValue value;
    private final int type;
    private final boolean constraint;

    public ValueImpl(String s, int type, boolean isConstraint) {
        this.value = new StringValue(s);
        this.type = type;
        this.constraint = isConstraint;
    }

    public ValueImpl(String s) {
        this(s, PropertyType.STRING, false);
    }

    public boolean isConstraint() {
        return constraint;
    }

    public String getString() throws RepositoryException {
        return value.getString();
    }

    public InputStream getStream() throws RepositoryException {
        return value.getStream();
    }

    public Binary getBinary() throws RepositoryException {
        return value.getBinary();
    }

    public long getLong() throws RepositoryException {
        return value.getLong();
    }

    public double getDouble() throws RepositoryException {
        return value.getDouble();
    }

    public BigDecimal getDecimal() throws RepositoryException {
        return value.getDecimal();
    }

    public Calendar getDate() throws RepositoryException {
        return value.getDate();
    }

    public boolean getBoolean() throws RepositoryException {
        return value.getBoolean();
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return value.toString();
    }
}
