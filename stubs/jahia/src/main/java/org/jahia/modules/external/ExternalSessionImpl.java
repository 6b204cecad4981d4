// Stand-in for the host CMS API (external provider): the provider side of one content session, with its session variables.
package org.jahia.modules.external;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jahia.services.content.JCRSessionWrapper;

public class ExternalSessionImpl {

    private final ExternalContentStoreProvider provider;
    private final JCRSessionWrapper jcrSession;
    private final Map<String, Object> sessionVariables = Collections.synchronizedMap(new HashMap<String, Object>());

    public ExternalSessionImpl(ExternalContentStoreProvider provider, JCRSessionWrapper jcrSession) {
        this.provider = provider;
        this.jcrSession = jcrSession;
    }

    public ExternalContentStoreProvider getProvider() {
        return provider;
    }

    public JCRSessionWrapper getJcrSession() {
        return jcrSession;
    }

    public Map<String, Object> getSessionVariables() {
        return sessionVariables;
    }
}
