// Stand-in for the host CMS API: work done inside a session opened by JCRTemplate.
package org.jahia.services.content;

import javax.jcr.RepositoryException;

public interface JCRCallback<T> {

    T doInJCR(JCRSessionWrapper session) throws RepositoryException;
}
