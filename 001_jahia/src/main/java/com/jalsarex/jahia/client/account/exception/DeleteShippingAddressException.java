/*
 * Checked JCR RepositoryException that signals a failure to delete a shipping address, with a
 * caller-supplied message.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class DeleteShippingAddressException extends RepositoryException {
    private static final long serialVersionUID = 8503469415688321026L;

    public DeleteShippingAddressException(String message) {
        super(message);
    }
}
