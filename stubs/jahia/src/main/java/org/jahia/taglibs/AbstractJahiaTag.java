// Stand-in for the host CMS API: base of the JSP tags, giving the current RenderContext.
package org.jahia.taglibs;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.jahia.services.render.RenderContext;

public class AbstractJahiaTag extends BodyTagSupport {

    protected RenderContext getRenderContext() {
        return (RenderContext) pageContext.getAttribute("renderContext", PageContext.REQUEST_SCOPE);
    }

    protected void resetState() {
    }
}
