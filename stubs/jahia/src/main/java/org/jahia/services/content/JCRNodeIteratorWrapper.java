// Stand-in for the host CMS API: iterator over wrapped nodes.
package org.jahia.services.content;

import java.util.Collection;
import java.util.Iterator;

import javax.jcr.Node;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;

public class JCRNodeIteratorWrapper extends NodeIteratorAdapter implements Iterable<Node> {

    private final Collection<? extends Node> nodes;

    public JCRNodeIteratorWrapper(Collection<? extends Node> nodes) {
        super(nodes);
        this.nodes = nodes;
    }

    @SuppressWarnings("unchecked")
    public Iterator<Node> iterator() {
        return (Iterator<Node>) nodes.iterator();
    }
}
