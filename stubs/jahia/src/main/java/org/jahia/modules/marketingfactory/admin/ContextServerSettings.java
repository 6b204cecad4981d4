// Stand-in for the marketing plug-in host (marketing-factory-core): a site's context-server settings.
package org.jahia.modules.marketingfactory.admin;

public class ContextServerSettings {

    private String contextServerPublicUrl;
    private String contextServerScope;
    private String unomiKey;

    public ContextServerSettings() {
    }

    public ContextServerSettings(String contextServerPublicUrl, String contextServerScope, String unomiKey) {
        this.contextServerPublicUrl = contextServerPublicUrl;
        this.contextServerScope = contextServerScope;
        this.unomiKey = unomiKey;
    }

    public String getContextServerPublicUrl() {
        return contextServerPublicUrl;
    }

    public void setContextServerPublicUrl(String contextServerPublicUrl) {
        this.contextServerPublicUrl = contextServerPublicUrl;
    }

    public String getContextServerScope() {
        return contextServerScope;
    }

    public void setContextServerScope(String contextServerScope) {
        this.contextServerScope = contextServerScope;
    }

    public String getUnomiKey() {
        return unomiKey;
    }

    public void setUnomiKey(String unomiKey) {
        this.unomiKey = unomiKey;
    }
}
