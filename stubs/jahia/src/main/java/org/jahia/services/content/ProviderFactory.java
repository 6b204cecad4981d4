// Stand-in for the host CMS API: builds a store provider for a mount point node of its type.
package org.jahia.services.content;

import javax.jcr.RepositoryException;

public interface ProviderFactory {

    String getNodeTypeName();

    JCRStoreProvider mountProvider(JCRNodeWrapper mountPoint) throws RepositoryException;
}
