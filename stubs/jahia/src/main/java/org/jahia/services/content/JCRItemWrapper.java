// Stand-in for the host CMS API: common type of the wrapped content items.
package org.jahia.services.content;

import javax.jcr.Item;
import javax.jcr.RepositoryException;

public interface JCRItemWrapper extends Item {

    JCRSessionWrapper getSession() throws RepositoryException;
}
