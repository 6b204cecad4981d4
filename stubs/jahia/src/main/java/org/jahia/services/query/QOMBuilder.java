// Stand-in for the host CMS API: collects the parts (source, constraints) of a query object model.
package org.jahia.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFactory;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;
import javax.jcr.query.qom.Source;

import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelFactoryImpl;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelTree;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.jahia.services.content.JCRQueryManager;

public class QOMBuilder {

    private final QueryObjectModelFactory qomFactory = new QueryObjectModelFactoryImpl(new DefaultNamePathResolver(JCRQueryManager.NAMESPACES)) {
        // Building a whole query through this factory always throws
        // UnsupportedRepositoryOperationException, whereas a repository's JCR query object model
        // factory returns a QueryObjectModel; only sources, constraints and operands can be built
        // here.
        protected QueryObjectModel createQuery(QueryObjectModelTree qomTree) throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }
    };
    private Source source;
    private Constraint constraint;

    public QueryObjectModelFactory getQOMFactory() {
        return qomFactory;
    }

    public ValueFactory getValueFactory() {
        return ValueFactoryImpl.getInstance();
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
