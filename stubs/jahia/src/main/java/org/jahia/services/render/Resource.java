// Stand-in for the host CMS API: a node rendered with a template and template type in a locale.
package org.jahia.services.render;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jahia.services.content.JCRNodeWrapper;

public class Resource {

    private JCRNodeWrapper node;
    private String templateType;
    private String template;
    private Locale locale;
    private Set<String> dependencies = new LinkedHashSet<String>();

    public Resource(JCRNodeWrapper node, String templateType, String template, Locale locale) {
        this.node = node;
        this.templateType = templateType;
        this.template = template;
        this.locale = locale;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getTemplate() {
        return template;
    }

    public Locale getLocale() {
        return locale;
    }

    public Set<String> getDependencies() {
        return dependencies;
    }
}
