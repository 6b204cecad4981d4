// Stand-in for the host CMS API: sets reference properties recorded during a content copy.
package org.jahia.services.importexport;

import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;

public class ReferencesHelper {

    public static void resolveCrossReferences(JCRSessionWrapper session, Map<String, List<String>> references)
            throws RepositoryException {
        for (Map.Entry<String, List<String>> entry : references.entrySet()) {
            JCRNodeWrapper target;
            try {
                target = session.getNodeByIdentifier(entry.getKey());
            } catch (ItemNotFoundException e) {
                continue;
            }
            for (String propertyPath : entry.getValue()) {
                JCRNodeWrapper node = session.getNode(StringUtils.substringBeforeLast(propertyPath, "/"));
                node.setProperty(StringUtils.substringAfterLast(propertyPath, "/"), target);
            }
        }
    }
}
