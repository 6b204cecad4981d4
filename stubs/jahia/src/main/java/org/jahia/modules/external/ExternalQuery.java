// Stand-in for the host CMS API (external provider): a query handed to a searchable data source (QOM parts, limit, offset).
package org.jahia.modules.external;

import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.Source;

public class ExternalQuery {

    private final Source source;
    private final Constraint constraint;
    private final Ordering[] orderings;
    private final long limit;
    private final long offset;

    public ExternalQuery(Source source, Constraint constraint, Ordering[] orderings, long limit, long offset) {
        this.source = source;
        this.constraint = constraint;
        this.orderings = orderings;
        this.limit = limit;
        this.offset = offset;
    }

    public Source getSource() {
        return source;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public Ordering[] getOrderings() {
        return orderings;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset() {
        return offset;
    }

    public String toString() {
        return source + (constraint != null ? " WHERE " + constraint : "");
    }
}
