// Stand-in for the host CMS API (external provider): the provider side of one content session, with its session variables.
package org.jahia.modules.external;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExternalSessionImpl {

    private final Map<String, Object> sessionVariables = Collections.synchronizedMap(new HashMap<String, Object>());

    public Map<String, Object> getSessionVariables() {
        return sessionVariables;
    }
}
