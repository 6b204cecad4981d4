/*
 * Render filter that, on category and brand pages, appends an inline script registration which
 * fills window.digitalData.page.interests with weighted names. The constructor's condition limits
 * it to sites with both commerce and marketing modules; execute builds the script from the page's
 * main node and passes other pages' output through unchanged.
 */
package com.jalsarex.jahia.marketingfactory;

import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jahia.services.content.JCRItemWrapper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.AbstractFilter;
import org.jahia.services.render.filter.RenderChain;

public class ScriptFilter extends AbstractFilter {

    /**
     * Runs only when the site has commerce-factory among its modules including dependencies and
     * marketing-factory-core installed directly.
     */
    public ScriptFilter() {
        super(new ExecutionCondition() {
            @Override
            public boolean matches(RenderContext renderContext, Resource resource) {
                return renderContext.getSite() != null &&
                        renderContext.getSite().getInstalledModulesWithAllDependencies().contains("commerce-factory") &&
                        renderContext.getSite().getInstalledModules().contains("marketing-factory-core");
            }
        });
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // The test uses the page's main resource, not the fragment being rendered.
        JCRNodeWrapper node = renderContext.getMainResource().getNode();

        if (!node.isNodeType("store:category") && !node.isNodeType("store:brand")) {
            return previousOut;
        }

        StringBuilder b = new StringBuilder();

        b.append("<script type=\"text/javascript\">\n");

        b.append("   window.digitalData.page.interests={}\n");

        if (node.isNodeType("store:category")) {
            List<JCRItemWrapper> l = node.getAncestors();
            // Drops the first five ancestors and needs at least five, else subList throws; the
            // node itself is added last. With seven ancestors, the last two and the node get
            // weights 1, 2 and 3.
            l = l.subList(5, l.size());
            l.add(node);
            for (int i = 0; i < l.size(); i++) {
                b.append("   window.digitalData.page.interests['").append(StringEscapeUtils.escapeJavaScript(l.get(i).getName())).append("']=")
                        .append(i + 1).append("\n");
            }

        }


        if (node.isNodeType("store:brand")) {
            b.append("   window.digitalData.page.interests['").append(StringEscapeUtils.escapeJavaScript(node.getName())).append("']=").append(1).append("\n");
        }
        b.append(" </script>\n");

        // The script is URL-encoded into the path attribute of a resource tag with key
        // cfLoadEvent, appended after the existing output.
        return previousOut + "<jahia:resource type=\"inlinejavascript\" key=\"cfLoadEvent\" path=\"" + URLEncoder.encode(b.toString(),"UTF-8" ) + "\" />";

    }

}
