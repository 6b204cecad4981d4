// Stand-in for the host CMS API: copies a module's template content into a site.
package org.jahia.services.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;

public class ModuleInstallationHelper {

    public void templatesSynchro(JCRNodeWrapper source, JCRNodeWrapper destinationNode, JCRSessionWrapper session,
                                 Map<String, List<String>> references, boolean doUpdate, boolean doChildren)
            throws RepositoryException {
        Map<String, String> copies = new HashMap<String, String>();
        List<String[]> refs = new ArrayList<String[]>();
        copy(source, destinationNode, doUpdate, doChildren, copies, refs);
        for (String[] ref : refs) {
            String target = copies.containsKey(ref[1]) ? copies.get(ref[1]) : ref[1];
            if (!references.containsKey(target)) {
                references.put(target, new ArrayList<String>());
            }
            references.get(target).add(ref[0]);
        }
    }

    private void copy(JCRNodeWrapper source, JCRNodeWrapper destination, boolean doUpdate, boolean doChildren,
                      Map<String, String> copies, List<String[]> refs) throws RepositoryException {
        copies.put(source.getIdentifier(), destination.getIdentifier());
        for (String mixin : source.getMixinNodeTypeNames()) {
            destination.addMixin(mixin);
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext(); ) {
            Property property = it.nextProperty();
            String name = property.getName();
            if (name.equals("jcr:primaryType") || name.equals("jcr:mixinTypes") || name.equals("jcr:uuid")
                    || (!doUpdate && destination.hasProperty(name))) {
                continue;
            }
            if (property.isMultiple()) {
                destination.setProperty(name, property.getValues());
            } else {
                destination.setProperty(name, property.getValue());
                int type = property.getType();
                if (type == PropertyType.REFERENCE || type == PropertyType.WEAKREFERENCE) {
                    refs.add(new String[] {destination.getPath() + "/" + name, property.getString()});
                }
            }
        }
        if (doChildren) {
            for (NodeIterator it = source.getNodes(); it.hasNext(); ) {
                JCRNodeWrapper child = (JCRNodeWrapper) it.nextNode();
                String name = child.getName();
                JCRNodeWrapper target = destination.hasNode(name) ? destination.getNode(name)
                        : destination.addNode(name, child.getPrimaryNodeTypeName());
                copy(child, target, doUpdate, true, copies, refs);
            }
        }
    }
}
