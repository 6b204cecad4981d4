// Stand-in for the marketing plug-in host (marketing-factory-core): a site's context-server settings.
package org.jahia.modules.marketingfactory.admin;

public class ContextServerSettings {

    private final String contextServerPublicUrl;
    private final String contextServerScope;
    private final String unomiKey;

    public ContextServerSettings(String contextServerPublicUrl, String contextServerScope, String unomiKey) {
        this.contextServerPublicUrl = contextServerPublicUrl;
        this.contextServerScope = contextServerScope;
        this.unomiKey = unomiKey;
    }

    public String getContextServerPublicUrl() {
        return contextServerPublicUrl;
    }

    public String getContextServerScope() {
        return contextServerScope;
    }

    public String getUnomiKey() {
        return unomiKey;
    }
}
