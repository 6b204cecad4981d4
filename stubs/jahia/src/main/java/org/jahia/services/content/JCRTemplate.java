// Stand-in for the host CMS API: runs callbacks in a system session.
package org.jahia.services.content;

import javax.jcr.RepositoryException;

public class JCRTemplate {

    private static final JCRTemplate INSTANCE = new JCRTemplate();

    public static JCRTemplate getInstance() {
        return INSTANCE;
    }

    public <T> T doExecuteWithSystemSession(JCRCallback<T> callback) throws RepositoryException {
        return callback.doInJCR(JCRSessionFactory.getInstance().getSystemSession());
    }
}
