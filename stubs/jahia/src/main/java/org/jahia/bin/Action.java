// Stand-in for the host CMS API: base class of the form actions ("*.do" posts).
package org.jahia.bin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public abstract class Action {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The flag is dropped in this stub, unlike Jahia, where Action stores it and the action
     * servlet then refuses the action to users who are not logged in.
     */
    public void setRequireAuthenticatedUser(boolean requireAuthenticatedUser) {
    }

    public abstract ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                           JCRSessionWrapper session, Map<String, List<String>> parameters,
                                           URLResolver urlResolver) throws Exception;

    protected String getParameter(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters != null ? parameters.get(name) : null;
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }
}
