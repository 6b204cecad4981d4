// Stand-in for the host CMS API: JCR-SQL2 and QOM queries, answered by the mounted providers and the in-memory nodes.
package org.jahia.services.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.jcr.query.qom.And;
import javax.jcr.query.qom.Column;
import javax.jcr.query.qom.Comparison;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.DescendantNode;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelConstants;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;
import javax.jcr.query.qom.Source;

import org.apache.jackrabbit.commons.query.sql2.Parser;
import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelFactoryImpl;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelTree;

public class JCRQueryManager implements QueryManager {

    private static final String[][] STANDARD = {{"", ""}, {"jcr", "http://www.jcp.org/jcr/1.0"},
            {"nt", "http://www.jcp.org/jcr/nt/1.0"}, {"mix", "http://www.jcp.org/jcr/mix/1.0"}};

    public static final NamespaceResolver NAMESPACES = new NamespaceResolver() {
        public String getURI(String prefix) {
            for (String[] ns : STANDARD) {
                if (ns[0].equals(prefix)) {
                    return ns[1];
                }
            }
            // An unknown prefix gets a made-up URI instead of a NamespaceException, so statements
            // using any prefix still parse, unlike in a JCR repository with unregistered prefixes.
            return "urn:prefix:" + prefix;
        }

        public String getPrefix(String uri) throws NamespaceException {
            for (String[] ns : STANDARD) {
                if (ns[1].equals(uri)) {
                    return ns[0];
                }
            }
            if (!uri.startsWith("urn:prefix:")) {
                throw new NamespaceException(uri);
            }
            return uri.substring("urn:prefix:".length());
        }
    };

    private final JCRSessionWrapper session;
    private final QueryObjectModelFactoryImpl factory;

    JCRQueryManager(JCRSessionWrapper session) {
        this.session = session;
        this.factory = new QueryObjectModelFactoryImpl(new DefaultNamePathResolver(NAMESPACES)) {
            protected QueryObjectModel createQuery(QueryObjectModelTree tree) {
                return new JCRQuery(tree);
            }
        };
    }

    public Query createQuery(String statement, String language) throws RepositoryException {
        if (!Query.JCR_SQL2.equals(language)) {
            throw new InvalidQueryException("Unsupported query language " + language);
        }
        JCRQuery q = (JCRQuery) new Parser(factory, session.getValueFactory()).createQueryObjectModel(statement);
        q.statement = statement;
        return q;
    }

    public QueryObjectModelFactory getQOMFactory() {
        return factory;
    }

    public Query getQuery(Node node) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public String[] getSupportedQueryLanguages() {
        return new String[] {Query.JCR_SQL2, Query.JCR_JQOM};
    }

    public class JCRQuery implements QueryObjectModel {

        private final QueryObjectModelTree tree;
        private String statement;
        private long limit = -1;
        private long offset = 0;

        JCRQuery(QueryObjectModelTree tree) {
            this.tree = tree;
        }

        public Source getSource() {
            return tree.getSource();
        }

        public Constraint getConstraint() {
            return tree.getConstraint();
        }

        public Ordering[] getOrderings() {
            return tree.getOrderings();
        }

        public Column[] getColumns() {
            return tree.getColumns();
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }

        public String getStatement() {
            return statement != null ? statement : tree.toString();
        }

        public String getLanguage() {
            return statement != null ? Query.JCR_SQL2 : Query.JCR_JQOM;
        }

        public String getStoredQueryPath() throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }

        public Node storeAsNode(String absPath) throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }

        public void bindValue(String varName, Value value) throws RepositoryException {
            // Bind variables cannot be set here, unlike in JCR, so statements that use them cannot
            // be run.
            throw new UnsupportedRepositoryOperationException();
        }

        public String[] getBindVariableNames() throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }

        public QueryResult execute() throws RepositoryException {
            Selector selector = selector(getSource());
            String type = selector.getNodeTypeName();
            List<JCRNodeWrapper> result = new ArrayList<JCRNodeWrapper>();
            Constraint providerConstraint = getConstraint();
            if (session.getLocale() != null) {
                Constraint lang = factory.comparison(factory.propertyValue(selector.getSelectorName(), "jcr:language"),
                        QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO,
                        factory.literal(session.getValueFactory().createValue(session.getLocale().toString())));
                providerConstraint = providerConstraint == null ? lang : factory.and(providerConstraint, lang);
            }
            List<String> paths = new ArrayList<String>();
            collectPaths(getConstraint(), paths);
            for (JCRStoreProvider provider : new ArrayList<JCRStoreProvider>(JCRSessionFactory.getInstance().getMountPoints().values())) {
                if (isInScope(provider.getMountPoint(), paths)) {
                    List<JCRNodeWrapper> found = provider.search(session, type, getSource(), providerConstraint, getOrderings(), limit, offset);
                    if (found != null) {
                        result.addAll(found);
                    }
                }
            }
            List<JCRNodeWrapper> local = new ArrayList<JCRNodeWrapper>();
            for (JCRNodeWrapper.Data d : new ArrayList<JCRNodeWrapper.Data>(session.getStore().values())) {
                JCRNodeWrapper n = session.wrap(d);
                if (n.isNodeType(type) && matches(getConstraint(), n)) {
                    local.add(n);
                }
            }
            // In-memory matches come in path order, and any ORDER BY fails as soon as one of them
            // matches, where JCR sorts by the orderings.
            Collections.sort(local, new Comparator<JCRNodeWrapper>() {
                public int compare(JCRNodeWrapper a, JCRNodeWrapper b) {
                    return a.getPath().compareTo(b.getPath());
                }
            });
            if (!local.isEmpty() && getOrderings() != null && getOrderings().length > 0) {
                throw new InvalidQueryException("Unsupported ordering of local nodes");
            }
            // Offset and limit are applied to the in-memory matches on their own, after the
            // providers have applied them to theirs, so the result can hold more nodes than the
            // limit, unlike in JCR, where they bound the whole result.
            int from = (int) Math.min(Math.max(offset, 0), local.size());
            int to = limit >= 0 ? (int) Math.min(from + limit, local.size()) : local.size();
            result.addAll(local.subList(from, to));
            return new Result(result);
        }

        private Selector selector(Source source) throws InvalidQueryException {
            if (source instanceof Selector) {
                return (Selector) source;
            }
            throw new InvalidQueryException("Unsupported source " + source);
        }

        private void collectPaths(Constraint c, List<String> paths) {
            if (c instanceof And) {
                collectPaths(((And) c).getConstraint1(), paths);
                collectPaths(((And) c).getConstraint2(), paths);
            } else if (c instanceof DescendantNode) {
                paths.add(((DescendantNode) c).getAncestorPath());
            }
        }

        private boolean isInScope(String mountPoint, List<String> paths) {
            for (String p : paths) {
                if (!(p.equals(mountPoint) || p.startsWith(mountPoint + "/") || "/".equals(p) || mountPoint.startsWith(p + "/"))) {
                    return false;
                }
            }
            return true;
        }

        private boolean matches(Constraint c, JCRNodeWrapper n) throws RepositoryException {
            if (c == null) {
                return true;
            } else if (c instanceof And) {
                return matches(((And) c).getConstraint1(), n) && matches(((And) c).getConstraint2(), n);
            } else if (c instanceof Comparison && ((Comparison) c).getOperand1() instanceof PropertyValue
                    && ((Comparison) c).getOperand2() instanceof Literal
                    && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(((Comparison) c).getOperator())) {
                String literal = ((Literal) ((Comparison) c).getOperand2()).getLiteralValue().getString();
                Value[] values = n.values(((PropertyValue) ((Comparison) c).getOperand1()).getPropertyName());
                for (int i = 0; values != null && i < values.length; i++) {
                    if (equal(values[i].getString(), literal)) {
                        return true;
                    }
                }
                return false;
            }
            // For in-memory nodes only AND and equality between a property and a literal are
            // evaluated, and anything else, descendant constraints included, fails with
            // InvalidQueryException.
            throw new InvalidQueryException("Unsupported constraint " + c);
        }

        private boolean equal(String a, String b) {
            try {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b)) == 0;
            } catch (NumberFormatException e) {
                return a.equals(b);
            }
        }

        public String toString() {
            return getStatement();
        }
    }

    private static class Result implements QueryResult {

        private final List<JCRNodeWrapper> nodes;

        Result(List<JCRNodeWrapper> nodes) {
            this.nodes = nodes;
        }

        public String[] getColumnNames() {
            return new String[0];
        }

        public RowIterator getRows() throws RepositoryException {
            // Rows are not available here, unlike in JCR; only getNodes gives results.
            throw new UnsupportedRepositoryOperationException();
        }

        public JCRNodeIteratorWrapper getNodes() {
            return new JCRNodeIteratorWrapper(nodes);
        }

        public String[] getSelectorNames() throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }
    }
}
