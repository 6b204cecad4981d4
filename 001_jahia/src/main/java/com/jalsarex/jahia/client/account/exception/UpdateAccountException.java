/*
 * Checked JCR RepositoryException that signals a failed account update, carrying only the message
 * passed to its superclass.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

/**
 * Update account exception
 */
public class UpdateAccountException extends RepositoryException {

    private static final long serialVersionUID = -797585198509686412L;

    public UpdateAccountException(String message) {
        super(message);
    }

}
