// Stand-in for the host CMS API: a value of a wrapped property.
package org.jahia.services.content;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class JCRValueWrapper implements Value {

    private final Value value;

    public JCRValueWrapper(Value value) {
        this.value = value;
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
