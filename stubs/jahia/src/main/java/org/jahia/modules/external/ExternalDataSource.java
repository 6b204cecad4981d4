// Stand-in for the host CMS API (external provider): a source of external content items, by path or identifier.
package org.jahia.modules.external;

import java.util.List;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

public interface ExternalDataSource {

    List<String> getChildren(String path) throws RepositoryException;

    ExternalData getItemByIdentifier(String identifier) throws ItemNotFoundException;

    ExternalData getItemByPath(String path) throws PathNotFoundException;

    Set<String> getSupportedNodeTypes();

    boolean isSupportsUuid();

    interface Initializable {

        void start();

        void stop();
    }

    interface Searchable {

        List<String> search(ExternalQuery query) throws RepositoryException;
    }
}
