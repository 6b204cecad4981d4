// Stand-in for the host CMS API: base of the JSP tags that read content through the current JCR session.
package org.jahia.taglibs.jcr;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.taglibs.AbstractJahiaTag;

public class AbstractJCRTag extends AbstractJahiaTag {

    protected JCRSessionWrapper getJCRSession() throws RepositoryException {
        return getRenderContext().getMainResource().getNode().getSession();
    }
}
