// Stand-in for the host CMS API: a property value that can also resolve the node it references.
package org.jahia.services.content;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class JCRValueWrapper implements Value {

    private final Value value;
    private final JCRPropertyWrapper property;

    public JCRValueWrapper(Value value, JCRPropertyWrapper property) {
        this.value = value;
        this.property = property;
    }

    public JCRNodeWrapper getNode() throws RepositoryException {
        return property.getParent().resolveReference(value.getString());
    }

    public String getString() throws RepositoryException {
        return value.getString();
    }

    public java.io.InputStream getStream() throws RepositoryException {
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
        return value.getType();
    }

    public String toString() {
        return value.toString();
    }
}
