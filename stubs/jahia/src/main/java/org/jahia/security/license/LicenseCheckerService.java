// Stand-in for the host CMS API: licence checks. No licence exists here, so every feature is refused.
package org.jahia.security.license;

public interface LicenseCheckerService {

    class Stub {

        public static boolean isAllowed(String featureId) {
            return false;
        }
    }
}
