// Stand-in for the marketing plug-in host (marketing-factory-core): context-server settings per site key.
package org.jahia.modules.marketingfactory.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextServerSettingsService {

    private final Map<String, ContextServerSettings> settingsBySiteKey = new ConcurrentHashMap<String, ContextServerSettings>();

    public ContextServerSettings getSettings(String siteKey) {
        return siteKey != null ? settingsBySiteKey.get(siteKey) : null;
    }

    public void setSettings(String siteKey, ContextServerSettings settings) {
        settingsBySiteKey.put(siteKey, settings);
    }
}
