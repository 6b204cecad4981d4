// Stand-in for the host CMS API: collects the parts (source, constraints) of a query object model.
package org.jahia.services.query;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFactory;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;
import javax.jcr.query.qom.Source;

import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelFactoryImpl;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelTree;
import org.apache.jackrabbit.value.ValueFactoryImpl;

public class QOMBuilder {

    private static final String URI_PREFIX = "urn:prefix:";

    private final QueryObjectModelFactory qomFactory;
    private final ValueFactory valueFactory;
    private Source source;
    private Constraint constraint;

    public QOMBuilder() {
        this(createQOMFactory(), ValueFactoryImpl.getInstance());
    }

    public QOMBuilder(QueryObjectModelFactory qomFactory, ValueFactory valueFactory) {
        this.qomFactory = qomFactory;
        this.valueFactory = valueFactory;
    }

    public static QueryObjectModelFactory createQOMFactory() {
        final Map<String, String> known = new HashMap<String, String>();
        known.put("", "");
        known.put("jcr", "http://www.jcp.org/jcr/1.0");
        known.put("nt", "http://www.jcp.org/jcr/nt/1.0");
        known.put("mix", "http://www.jcp.org/jcr/mix/1.0");
        NamespaceResolver resolver = new NamespaceResolver() {
            public String getURI(String prefix) {
                return known.containsKey(prefix) ? known.get(prefix) : URI_PREFIX + prefix;
            }

            public String getPrefix(String uri) throws NamespaceException {
                for (Map.Entry<String, String> e : known.entrySet()) {
                    if (e.getValue().equals(uri)) {
                        return e.getKey();
                    }
                }
                if (uri.startsWith(URI_PREFIX)) {
                    return uri.substring(URI_PREFIX.length());
                }
                throw new NamespaceException(uri);
            }
        };
        return new QueryObjectModelFactoryImpl(new DefaultNamePathResolver(resolver)) {
            protected QueryObjectModel createQuery(QueryObjectModelTree qomTree) throws RepositoryException {
                throw new UnsupportedRepositoryOperationException();
            }
        };
    }

    public QueryObjectModelFactory getQOMFactory() {
        return qomFactory;
    }

    public ValueFactory getValueFactory() {
        return valueFactory;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getSelectorName() {
        return source instanceof Selector ? ((Selector) source).getSelectorName() : null;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void andConstraint(Constraint c) throws RepositoryException {
        constraint = constraint == null ? c : qomFactory.and(constraint, c);
    }
}
