// Stand-in for the host CMS API (external provider): reads parts of a query.
package org.jahia.modules.external.query;

import javax.jcr.query.qom.Join;
import javax.jcr.query.qom.Selector;
import javax.jcr.query.qom.Source;

public class QueryHelper {

    public static String getNodeType(Source source) {
        if (source instanceof Selector) {
            return ((Selector) source).getNodeTypeName();
        }
        if (source instanceof Join) {
            return getNodeType(((Join) source).getLeft());
        }
        return null;
    }
}
