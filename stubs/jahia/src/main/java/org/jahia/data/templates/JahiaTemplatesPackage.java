// Stand-in for the host CMS API: a deployed module (id and version).
package org.jahia.data.templates;

public class JahiaTemplatesPackage {

    private String id;
    private String version;

    public JahiaTemplatesPackage(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getIdWithVersion() {
        return id + "/" + version;
    }
}
