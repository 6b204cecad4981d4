// Stand-in for the host CMS API: runs render filters in order around a rendered output.
package org.jahia.services.render.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;

public class RenderChain {

    private final List<AbstractFilter> filters;

    public RenderChain(Collection<? extends AbstractFilter> filters) {
        this.filters = new ArrayList<AbstractFilter>(filters);
        Collections.sort(this.filters, new Comparator<AbstractFilter>() {
            public int compare(AbstractFilter f1, AbstractFilter f2) {
                return Float.compare(f1.getPriority(), f2.getPriority());
            }
        });
    }

    public String doFilter(RenderContext renderContext, Resource resource, String content) throws Exception {
        return doFilter(renderContext, resource, content, 0);
    }

    private String doFilter(RenderContext renderContext, Resource resource, String content, int index)
            throws Exception {
        if (index >= filters.size()) {
            return content;
        }
        AbstractFilter filter = filters.get(index);
        if (!filter.areConditionsMatched(renderContext, resource)) {
            return doFilter(renderContext, resource, content, index + 1);
        }
        String out = filter.prepare(renderContext, resource, this);
        if (out == null) {
            out = doFilter(renderContext, resource, content, index + 1);
        }
        return filter.execute(out, renderContext, resource, this);
    }
}
