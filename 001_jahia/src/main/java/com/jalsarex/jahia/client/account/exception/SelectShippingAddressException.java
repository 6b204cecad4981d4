/*
 * Checked JCR RepositoryException that signals a failure to select a shipping address, with a
 * caller-supplied message.
 */
package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

public class SelectShippingAddressException extends RepositoryException {
    private static final long serialVersionUID = -1453699127680008741L;

    public SelectShippingAddressException(String message) {
        super(message);
    }
}
