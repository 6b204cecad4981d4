// Stand-in for the host CMS API: JCR-SQL2 and QOM queries, answered by the mounted providers and the in-memory nodes.
package org.jahia.services.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
import javax.jcr.query.qom.BindVariableValue;
import javax.jcr.query.qom.ChildNode;
import javax.jcr.query.qom.Column;
import javax.jcr.query.qom.Comparison;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.DescendantNode;
import javax.jcr.query.qom.DynamicOperand;
import javax.jcr.query.qom.FullTextSearch;
import javax.jcr.query.qom.Join;
import javax.jcr.query.qom.Length;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.LowerCase;
import javax.jcr.query.qom.NodeLocalName;
import javax.jcr.query.qom.NodeName;
import javax.jcr.query.qom.Not;
import javax.jcr.query.qom.Or;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.PropertyExistence;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelConstants;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.SameNode;
import javax.jcr.query.qom.Selector;
import javax.jcr.query.qom.Source;
import javax.jcr.query.qom.StaticOperand;
import javax.jcr.query.qom.UpperCase;

import org.apache.jackrabbit.commons.query.sql2.Parser;
import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelFactoryImpl;
import org.apache.jackrabbit.spi.commons.query.qom.QueryObjectModelTree;
import org.apache.jackrabbit.util.ISO8601;

public class JCRQueryManager implements QueryManager {

    private static final String[][] STANDARD = {{"", ""}, {"jcr", "http://www.jcp.org/jcr/1.0"},
            {"nt", "http://www.jcp.org/jcr/nt/1.0"}, {"mix", "http://www.jcp.org/jcr/mix/1.0"}};

    private static final NamespaceResolver NAMESPACES = new NamespaceResolver() {
        public String getURI(String prefix) {
            for (String[] ns : STANDARD) {
                if (ns[0].equals(prefix)) {
                    return ns[1];
                }
            }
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
        private final Map<String, Value> bindings = new HashMap<String, Value>();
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

        public void bindValue(String varName, Value value) {
            bindings.put(varName, value);
        }

        public String[] getBindVariableNames() {
            return bindings.keySet().toArray(new String[bindings.size()]);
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
            Collections.sort(local, new Comparator<JCRNodeWrapper>() {
                public int compare(JCRNodeWrapper a, JCRNodeWrapper b) {
                    return a.getPath().compareTo(b.getPath());
                }
            });
            sort(local);
            int from = (int) Math.min(Math.max(offset, 0), local.size());
            int to = limit >= 0 ? (int) Math.min(from + limit, local.size()) : local.size();
            result.addAll(local.subList(from, to));
            return new Result(result, selector.getSelectorName());
        }

        private Selector selector(Source source) throws InvalidQueryException {
            if (source instanceof Selector) {
                return (Selector) source;
            }
            if (source instanceof Join) {
                return selector(((Join) source).getLeft());
            }
            throw new InvalidQueryException("Unsupported source " + source);
        }

        private void collectPaths(Constraint c, List<String> paths) {
            if (c instanceof And) {
                collectPaths(((And) c).getConstraint1(), paths);
                collectPaths(((And) c).getConstraint2(), paths);
            } else if (c instanceof DescendantNode) {
                paths.add(((DescendantNode) c).getAncestorPath());
            } else if (c instanceof ChildNode) {
                paths.add(((ChildNode) c).getParentPath());
            } else if (c instanceof SameNode) {
                paths.add(((SameNode) c).getPath());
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
            } else if (c instanceof Or) {
                return matches(((Or) c).getConstraint1(), n) || matches(((Or) c).getConstraint2(), n);
            } else if (c instanceof Not) {
                return !matches(((Not) c).getConstraint(), n);
            } else if (c instanceof PropertyExistence) {
                return n.hasProperty(((PropertyExistence) c).getPropertyName());
            } else if (c instanceof DescendantNode) {
                String p = ((DescendantNode) c).getAncestorPath();
                return n.getPath().startsWith("/".equals(p) ? "/" : p + "/") && !"/".equals(n.getPath());
            } else if (c instanceof ChildNode) {
                String p = n.getPath();
                return !"/".equals(p) && ((ChildNode) c).getParentPath().equals(p.lastIndexOf('/') == 0 ? "/" : p.substring(0, p.lastIndexOf('/')));
            } else if (c instanceof SameNode) {
                return ((SameNode) c).getPath().equals(n.getPath());
            } else if (c instanceof FullTextSearch) {
                FullTextSearch f = (FullTextSearch) c;
                String text = staticValue(f.getFullTextSearchExpression()).getString().toLowerCase();
                for (String name : n.propertyNames()) {
                    if (f.getPropertyName() == null || f.getPropertyName().equals(name)) {
                        for (String v : values(n, name)) {
                            if (v.toLowerCase().contains(text)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } else if (c instanceof Comparison) {
                Comparison cmp = (Comparison) c;
                Value literal = staticValue(cmp.getOperand2());
                for (String v : operand(cmp.getOperand1(), n)) {
                    if (compare(v, literal, cmp.getOperator())) {
                        return true;
                    }
                }
                return false;
            }
            throw new InvalidQueryException("Unsupported constraint " + c);
        }

        private Value staticValue(StaticOperand o) throws RepositoryException {
            if (o instanceof Literal) {
                return ((Literal) o).getLiteralValue();
            }
            if (o instanceof BindVariableValue) {
                Value v = bindings.get(((BindVariableValue) o).getBindVariableName());
                if (v != null) {
                    return v;
                }
            }
            throw new InvalidQueryException("Unsupported operand " + o);
        }

        private List<String> operand(DynamicOperand o, JCRNodeWrapper n) throws RepositoryException {
            List<String> l = new ArrayList<String>();
            if (o instanceof PropertyValue) {
                l.addAll(values(n, ((PropertyValue) o).getPropertyName()));
            } else if (o instanceof NodeName || o instanceof NodeLocalName) {
                l.add(n.getName());
            } else if (o instanceof LowerCase) {
                for (String s : operand(((LowerCase) o).getOperand(), n)) {
                    l.add(s.toLowerCase());
                }
            } else if (o instanceof UpperCase) {
                for (String s : operand(((UpperCase) o).getOperand(), n)) {
                    l.add(s.toUpperCase());
                }
            } else if (o instanceof Length) {
                for (String s : values(n, ((Length) o).getPropertyValue().getPropertyName())) {
                    l.add(String.valueOf(s.length()));
                }
            } else {
                throw new InvalidQueryException("Unsupported operand " + o);
            }
            return l;
        }

        private List<String> values(JCRNodeWrapper n, String name) throws RepositoryException {
            List<String> l = new ArrayList<String>();
            Value[] v = n.values(name);
            if (v != null) {
                for (Value value : v) {
                    l.add(value.getString());
                }
            }
            return l;
        }

        private boolean compare(String v, Value literal, String operator) throws RepositoryException {
            String s = literal.getString();
            if (QueryObjectModelConstants.JCR_OPERATOR_LIKE.equals(operator)) {
                StringBuilder regex = new StringBuilder();
                for (char ch : s.toCharArray()) {
                    regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v).matches();
            }
            int r = compareValues(v, s);
            if (QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
                return r == 0;
            } else if (QueryObjectModelConstants.JCR_OPERATOR_NOT_EQUAL_TO.equals(operator)) {
                return r != 0;
            } else if (QueryObjectModelConstants.JCR_OPERATOR_LESS_THAN.equals(operator)) {
                return r < 0;
            } else if (QueryObjectModelConstants.JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO.equals(operator)) {
                return r <= 0;
            } else if (QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN.equals(operator)) {
                return r > 0;
            }
            return r >= 0;
        }

        private int compareValues(String a, String b) {
            try {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e) {
                java.util.Calendar ca = ISO8601.parse(a);
                java.util.Calendar cb = ISO8601.parse(b);
                if (ca != null && cb != null) {
                    return ca.compareTo(cb);
                }
                return a.compareTo(b);
            }
        }

        private void sort(List<JCRNodeWrapper> nodes) throws RepositoryException {
            final Ordering[] orderings = getOrderings();
            if (orderings == null || orderings.length == 0) {
                return;
            }
            final Map<JCRNodeWrapper, List<String>> keys = new HashMap<JCRNodeWrapper, List<String>>();
            for (JCRNodeWrapper n : nodes) {
                List<String> k = new ArrayList<String>();
                for (Ordering o : orderings) {
                    List<String> v = operand(o.getOperand(), n);
                    k.add(v.isEmpty() ? null : v.get(0));
                }
                keys.put(n, k);
            }
            Collections.sort(nodes, new Comparator<JCRNodeWrapper>() {
                public int compare(JCRNodeWrapper a, JCRNodeWrapper b) {
                    for (int i = 0; i < orderings.length; i++) {
                        String x = keys.get(a).get(i);
                        String y = keys.get(b).get(i);
                        int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compareValues(x, y);
                        if (QueryObjectModelConstants.JCR_ORDER_DESCENDING.equals(orderings[i].getOrder())) {
                            r = -r;
                        }
                        if (r != 0) {
                            return r;
                        }
                    }
                    return 0;
                }
            });
        }

        public String toString() {
            return getStatement();
        }
    }

    private static class Result implements QueryResult {

        private final List<JCRNodeWrapper> nodes;
        private final String selectorName;

        Result(List<JCRNodeWrapper> nodes, String selectorName) {
            this.nodes = nodes;
            this.selectorName = selectorName;
        }

        public String[] getColumnNames() {
            return new String[0];
        }

        public RowIterator getRows() throws RepositoryException {
            throw new UnsupportedRepositoryOperationException();
        }

        public JCRNodeIteratorWrapper getNodes() {
            return new JCRNodeIteratorWrapper(nodes);
        }

        public String[] getSelectorNames() {
            return new String[] {selectorName};
        }
    }
}
