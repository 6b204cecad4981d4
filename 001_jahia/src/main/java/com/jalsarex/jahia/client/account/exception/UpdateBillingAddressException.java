/*
 * Checked JCR RepositoryException that signals a failure to update a billing address, with a
 * caller-supplied message.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class UpdateBillingAddressException extends RepositoryException {
    private static final long serialVersionUID = -6976326652319465864L;

    public UpdateBillingAddressException(String message) {
        super(message);
    }
}
