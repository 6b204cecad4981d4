/*
 * Base for turning a JCR query object model from an ExternalQuery into plain filter fields. parse
 * walks the constraint tree recursively and tracks whether the current node sits under an odd
 * number of Not nodes. It handles jcr:language and path LIKE itself, and passes other non-negated
 * comparisons, descendant nodes and literal full-text expressions to the abstract discover hooks.
 * It then records limit and offset and finally reports each property ordering. Subclasses keep
 * what the hooks report and build URLs from it later, so parse must run first.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.util.CFUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.And;
import javax.jcr.query.qom.Comparison;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.DescendantNode;
import javax.jcr.query.qom.FullTextSearch;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.NodeLocalName;
import javax.jcr.query.qom.Not;
import javax.jcr.query.qom.Or;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

import org.apache.commons.lang.StringUtils;
import org.jahia.modules.external.ExternalQuery;

public abstract class QueryParser {

    /**
     * Set only by a path LIKE comparison; while it is null, isMatchPath accepts every path.
     */
    protected Pattern pathPattern;
    protected String lang;
    protected Long limit;
    protected Long offset;

    public void parse(ExternalQuery query) throws RepositoryException {
        if(query != null) {
            parseConstraint(query.getConstraint(), false);
            parseLimits(query.getLimit(), query.getOffset());
            if(query.getOrderings() != null) {
                for(Ordering ordering : query.getOrderings()) {
                    // Orderings on operands other than a property value are skipped.
                    if(ordering.getOperand() != null && ordering.getOperand() instanceof PropertyValue) {
                        PropertyValue propertyValue = (PropertyValue)ordering.getOperand();
                        // Anything other than the JCR ascending constant, null included, becomes
                        // DESC.
                        String order = QueryObjectModelConstants.JCR_ORDER_ASCENDING.equals(ordering.getOrder()) ? "ASC" :"DESC";
                        discoverOrdering(propertyValue, order);
                    }
                }
            }
        }
    }

    public boolean isMatchPath(String mountPoint, String path) {
        if(pathPattern != null) {
            // Mount point and path are joined with no separator, and the whole string must match;
            // e.g. a LIKE of /shop/% matches mount point /shop plus path /items, since /shop/items
            // fits ^\Q/shop/\E.*$.
            Matcher matcher = pathPattern.matcher(mountPoint+path);
            return matcher.matches();
        } else {
            return true;
        }
    }

    /**
     * inverse is true under an odd number of enclosing Not nodes. Negated constraints are ignored,
     * except a jcr:language equality, which still fills lang when no language is known yet.
     */
    private void parseConstraint(Constraint constraint, boolean inverse) throws RepositoryException {
        if(constraint == null) {
            return;
        }
        if(constraint instanceof And) {
            parseConstraint(((And)constraint).getConstraint1(), inverse);
            parseConstraint(((And)constraint).getConstraint2(), inverse);
        }
        // Both sides of an Or are walked just like an And, so the values of every alternative are
        // collected, and a later one overwrites an earlier value on the same property.
        if(constraint instanceof Or) {
            parseConstraint(((Or)constraint).getConstraint1(), inverse);
            parseConstraint(((Or)constraint).getConstraint2(), inverse);
        }
        if(constraint instanceof Not) {
            parseConstraint(((Not)constraint).getConstraint(), !inverse);
        }
        if(constraint instanceof DescendantNode) {
            if(!inverse) {
                DescendantNode descendant = (DescendantNode) constraint;
                discoverDescendantConstraint(descendant.getSelectorName(), descendant.getAncestorPath());
            }
        } else if(constraint instanceof Comparison) {
            Comparison comparison = (Comparison) constraint;
            // Only property-to-literal comparisons are read here; a literal on the left or any
            // other operand pairing is skipped.
            if(comparison.getOperand1() instanceof PropertyValue && comparison.getOperand2() instanceof Literal) {
                PropertyValue propertyValue = (PropertyValue) comparison.getOperand1();
                Literal literal = (Literal) comparison.getOperand2();
                String operator = comparison.getOperator();
                if ("jcr:language".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
                    // A non-negated language always overwrites lang; a negated one is used only as
                    // a fallback.
                    if(!inverse || lang == null) {
                        lang = literal.getLiteralValue().getString();
                    }
                } else {
                    if (!inverse) {
                        if ("path".equals(propertyValue.getPropertyName())
                                && QueryObjectModelConstants.JCR_OPERATOR_LIKE.equals(operator)) {
                            String path = literal.getLiteralValue().getString();
                            // e.g. /sites/% becomes ^\Q/sites/\E.*$: each % matches any text and
                            // everything else matches literally.
                            this.pathPattern = Pattern.compile("^" + getPattern(path) + "$");
                        } else {
                            discoverComparisonConstraint(propertyValue, operator, literal.getLiteralValue());
                        }
                    }
                }
            } else if(!inverse && comparison.getOperand1() instanceof NodeLocalName && comparison.getOperand2() instanceof Literal) {
                Literal literal = (Literal) comparison.getOperand2();
                // A node local name comparison is reported on "name" with its own operator.
                // Negated ones are ignored, like negated property comparisons.
                discoverComparisonConstraint(new PropertyValue() {
                    @Override
                    public String getSelectorName() {
                        return "";
                    }

                    @Override
                    public String getPropertyName() {
                        // Subclasses see this as a comparison on a property called name;
                        // ProductQueryParser stores an equality on it in its name field.
                        return "name";
                    }
                }, comparison.getOperator(), literal.getLiteralValue());
            }
        } else if(constraint instanceof FullTextSearch) {
            final FullTextSearch fullTextSearch = (FullTextSearch) constraint;
            // Only literal full-text expressions are forwarded. Negated ones are ignored, like
            // negated comparisons.
            if(!inverse && fullTextSearch.getFullTextSearchExpression() instanceof Literal) {
                Literal literal = (Literal) fullTextSearch.getFullTextSearchExpression();
                discoverFullTextSearchConstraint(new PropertyValue() {
                    @Override
                    public String getSelectorName() {
                        // The selector and property are forwarded from the full-text constraint
                        // itself; under JCR the property name is null when the search covers the
                        // whole node.
                        return fullTextSearch.getSelectorName();
                    }

                    @Override
                    public String getPropertyName() {
                        return fullTextSearch.getPropertyName();
                    }
                }, literal.getLiteralValue());
            }
        }
    }

    /**
     * A negative limit is not stored, so limit stays null, while a limit of 0 is stored. An offset
     * of 0 is not stored, which PaginationQueryParser treats like no offset.
     */
    protected void parseLimits( long limit, long offset) {
        if(limit >= 0) {
            this.limit = limit;
        }
        if(offset > 0) {
            this.offset = offset;
        }
    }

    public abstract void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException;

    public abstract void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException;

    public abstract void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException;

    public abstract void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException;

    /**
     * Prefers the value's own date. When that is null, a non-empty string is parsed as
     * yyyy-MM-dd'T'HH:mm:ss'Z' and a parse failure surfaces as a RepositoryException; an empty
     * string gives null.
     */
    protected Calendar getDate(Value value) throws RepositoryException {
        Calendar cal = value.getDate();
        if(cal == null) {
            String v = value.getString();
            if(StringUtils.isNotEmpty(v)) {
                try {
                    cal = CFUtil.parseCalendar(v, "yyyy-MM-dd'T'HH:mm:ss'Z'", true);
                } catch (ParseException ex) {
                    throw new RepositoryException("Unabled to retrieve date");
                }
            }
        }
        return cal;
    }

    /*
    * Get the regex associated to a jcr like value
    */
    private static String getPattern(String path) {
        // A null or empty remainder adds nothing, so a trailing % ends the regex with .* alone.
        if(path == null || "".equals(path)){
            return "";
        } else {
            // Recurses on the text after each %, quoting every literal piece; e.g. a%b%c gives
            // quote(a) .* quote(b) .* quote(c).
            int index = path.indexOf("%");
            if (index == -1) {
                return Pattern.quote(path);
            } else {
                return Pattern.quote(path.substring(0, index)) + ".*" + getPattern(path.substring(index + 1));
            }
        }
    }
}
