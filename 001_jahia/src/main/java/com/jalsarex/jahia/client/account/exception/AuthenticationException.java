/*
 * Checked JCR RepositoryException that signals an authentication failure, carrying only the
 * message passed to its superclass.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

/**
 * Authentication exception
 */
public class AuthenticationException extends RepositoryException {

    private static final long serialVersionUID = 7933979282530029688L;

    public AuthenticationException(String message) {
        super(message);
    }

}
