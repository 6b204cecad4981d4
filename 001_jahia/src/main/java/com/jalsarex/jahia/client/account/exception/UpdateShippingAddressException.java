/*
 * Checked JCR RepositoryException that signals a failure to update a shipping address, with a
 * caller-supplied message.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class UpdateShippingAddressException extends RepositoryException {
    private static final long serialVersionUID = 8503469415688321025L;

    public UpdateShippingAddressException(String message) {
        super(message);
    }
}
