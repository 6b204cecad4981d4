/*
 * Checked JCR RepositoryException that signals a failure to create a shipping address, with a
 * caller-supplied message.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class CreateShippingAddressException extends RepositoryException {
    private static final long serialVersionUID = -3969559069272425969L;

    public CreateShippingAddressException(String message) {
        super(message);
    }
}
