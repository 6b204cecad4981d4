/*
 * Rewrites the page's <title> after rendering. The main resource's path relative to the site is
 * tested against the configured regular expressions in their configured order. At the first match
 * whose output contains a title, that title's text is replaced using the mapped value. Pages
 * outside the site's path, or with no matching pattern, are returned unchanged.
 */
package com.jalsarex.jahia.filter.render;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;

public class TitleFilter extends CommerceFactoryFilter {

    /**
     * Used with replaceFirst, so the mapped value is a regex replacement in which $0 is the old
     * title: "Shop - $0" on "Shoes" gives "Shop - Shoes". Without DOTALL the match stops at the
     * first line break.
     */
    private static final Pattern MATCH_ALL = Pattern.compile(".*");

    /**
     * Empty by default. setPatterns replaces it with a LinkedHashMap so the patterns are tried in
     * configuration order.
     */
    private Map<Pattern, String> patterns = new HashMap<Pattern, String>();

    public void setPatterns(Map<String, String> patterns) {
        this.patterns = new LinkedHashMap<Pattern, String>();
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            this.patterns.put(Pattern.compile(entry.getKey()), entry.getValue());
        }
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        String sitePath = renderContext.getSite().getPath();
        String path = renderContext.getMainResource().getNode().getPath();
        if (path.startsWith(sitePath)) {
            // Example: site "/sites/shop" and node "/sites/shop/home/cart" give "/home/cart",
            // which a pattern must match in full because matches() is used.
            path = StringUtils.substringAfter(path, sitePath);
            for (Map.Entry<Pattern, String> entry : patterns.entrySet()) {
                if (entry.getKey().matcher(path).matches()) {
                    // Only the first <title> element in the output is considered.
                    String title = StringUtils.substringBetween(previousOut, "<title>", "</title>");
                    // With no title in the output, the loop moves on to the next pattern and the
                    // output is left as it is.
                    if (title != null) {
                        String newTitle = MATCH_ALL.matcher(title).replaceFirst(entry.getValue());
                        // Swaps out the first occurrence of the whole old title element.
                        previousOut = StringUtils.replaceOnce(previousOut, "<title>" + title + "</title>", "<title>" + newTitle
                                + "</title>");

                        return previousOut;
                    }
                }
            }
        }
        return previousOut;
    }
}
