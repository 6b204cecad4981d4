// Stand-in for the host CMS API: base of the tags that add parts to the page's query object model.
package org.jahia.taglibs.query;

import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.servlet.jsp.PageContext;

import org.jahia.services.query.QOMBuilder;
import org.jahia.taglibs.jcr.AbstractJCRTag;

public class QOMBuildingTag extends AbstractJCRTag {

    public static final String QOM_BUILDER_ATTRIBUTE = "QOMBuilder";

    protected QOMBuilder getQOMBuilder() {
        QOMBuilder builder = (QOMBuilder) pageContext.getAttribute(QOM_BUILDER_ATTRIBUTE, PageContext.REQUEST_SCOPE);
        if (builder == null) {
            builder = new QOMBuilder();
            pageContext.setAttribute(QOM_BUILDER_ATTRIBUTE, builder, PageContext.REQUEST_SCOPE);
        }
        return builder;
    }

    protected QueryObjectModelFactory getQOMFactory() {
        return getQOMBuilder().getQOMFactory();
    }

    public String getSelectorName() {
        return getQOMBuilder().getSelectorName();
    }
}
