// Stand-in for the host CMS API: node helpers (types, parents, children, names).
package org.jahia.services.content;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JCRContentUtils {

    public static boolean isNodeType(JCRNodeWrapper node, String type) throws RepositoryException {
        return node != null && node.isNodeType(type);
    }

    public static boolean isNodeType(JCRNodeWrapper node, List<String> types) throws RepositoryException {
        if (node != null) {
            for (String type : types) {
                if (node.isNodeType(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static JCRNodeWrapper getParentOfType(JCRNodeWrapper node, String type) {
        try {
            JCRNodeWrapper n = node.getParent();
            while (n != null) {
                if (n.isNodeType(type)) {
                    return n;
                }
                n = n.getParent();
            }
        } catch (ItemNotFoundException e) {
            return null;
        } catch (RepositoryException e) {
            return null;
        }
        return null;
    }

    public static List<JCRNodeWrapper> getNodes(JCRNodeWrapper node, String type) {
        List<JCRNodeWrapper> l = new ArrayList<JCRNodeWrapper>();
        try {
            for (Node n : node.getNodes()) {
                if (n.isNodeType(type)) {
                    l.add((JCRNodeWrapper) n);
                }
            }
        } catch (RepositoryException e) {
            return l;
        }
        return l;
    }

    public static String generateNodeName(String text) {
        String name = text == null ? "" : text.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        return name.isEmpty() ? "node" : name;
    }

    public static String findAvailableNodeName(Node dest, String name) {
        try {
            String result = name;
            for (int i = 1; dest.hasNode(result); i++) {
                result = name + "-" + i;
            }
            return result;
        } catch (RepositoryException e) {
            return name;
        }
    }
}
