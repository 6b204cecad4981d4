// Stand-in for the host CMS API: render filter run by a RenderChain when all its conditions match.
package org.jahia.services.render.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jahia.data.templates.JahiaTemplatesPackage;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;

public abstract class AbstractFilter {

    public interface ExecutionCondition {
        boolean matches(RenderContext renderContext, Resource resource);
    }

    private final List<ExecutionCondition> conditions = new ArrayList<ExecutionCondition>();

    private float priority;

    protected AbstractFilter() {
    }

    protected AbstractFilter(ExecutionCondition... conditions) {
        this.conditions.addAll(Arrays.asList(conditions));
    }

    public void addCondition(ExecutionCondition condition) {
        conditions.add(condition);
    }

    public boolean areConditionsMatched(RenderContext renderContext, Resource resource) {
        for (ExecutionCondition condition : conditions) {
            if (!condition.matches(renderContext, resource)) {
                return false;
            }
        }
        return true;
    }

    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        return null;
    }

    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception {
        return previousOut;
    }

    public float getPriority() {
        return priority;
    }

    public void setPriority(float priority) {
        this.priority = priority;
    }

    public void setApplyOnNodeTypes(String nodeTypes) {
        final String[] types = StringUtils.split(nodeTypes, ", ");
        addCondition(new ExecutionCondition() {
            public boolean matches(RenderContext renderContext, Resource resource) {
                try {
                    for (String type : types) {
                        if (resource.getNode().isNodeType(type)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
    }

    public void setApplyOnMainResource(boolean applyOnMainResource) {
        if (applyOnMainResource) {
            addCondition(new ExecutionCondition() {
                public boolean matches(RenderContext renderContext, Resource resource) {
                    return resource == renderContext.getMainResource();
                }
            });
        }
    }

    // The resource's module is the module that defines its node type (its view comes from there).
    public void setApplyOnModules(String modules) {
        final List<String> list = Arrays.asList(StringUtils.split(modules, ", "));
        addCondition(new ExecutionCondition() {
            public boolean matches(RenderContext renderContext, Resource resource) {
                try {
                    JahiaTemplatesPackage module = resource.getNode().getPrimaryNodeType().getTemplatePackage();
                    return module != null && list.contains(module.getId());
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    public void setApplyOnModes(String modes) {
        final List<String> list = Arrays.asList(StringUtils.split(modes, ", "));
        addCondition(new ExecutionCondition() {
            public boolean matches(RenderContext renderContext, Resource resource) {
                return list.contains(renderContext.getMode());
            }
        });
    }
}
