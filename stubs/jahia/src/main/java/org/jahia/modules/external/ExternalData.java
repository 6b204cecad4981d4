// Stand-in for the host CMS API (external provider): one item of an external data source.
package org.jahia.modules.external;

import java.util.List;
import java.util.Map;

public class ExternalData {

    private final String id;
    private final String path;
    private final String type;
    private final Map<String, String[]> properties;
    private Map<String, Map<String, String[]>> i18nProperties;
    private List<String> mixin;

    public ExternalData(String id, String path, String type, Map<String, String[]> properties) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return "/".equals(path) ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    public String getType() {
        return type;
    }

    public Map<String, String[]> getProperties() {
        return properties;
    }

    public Map<String, Map<String, String[]>> getI18nProperties() {
        return i18nProperties;
    }

    public void setI18nProperties(Map<String, Map<String, String[]>> i18nProperties) {
        this.i18nProperties = i18nProperties;
    }

    public List<String> getMixin() {
        return mixin;
    }

    public void setMixin(List<String> mixin) {
        this.mixin = mixin;
    }
}
