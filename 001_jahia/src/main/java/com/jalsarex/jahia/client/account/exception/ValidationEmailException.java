/*
 * Checked JCR RepositoryException that signals a failed email validation, carrying only the
 * message passed to its superclass.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

/**
 * Validation email exception
 */
public class ValidationEmailException extends RepositoryException {

    private static final long serialVersionUID = 7933979282530029688L;

    public ValidationEmailException(String message) {
        super(message);
    }

}
