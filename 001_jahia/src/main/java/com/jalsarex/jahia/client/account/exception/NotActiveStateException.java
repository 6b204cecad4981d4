/*
 * Checked JCR RepositoryException for a state that is not active, built without any constructor
 * arguments.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class NotActiveStateException extends RepositoryException {
    private static final long serialVersionUID = 8770355302974269448L;

    public NotActiveStateException() {
        super("");
    }
}
