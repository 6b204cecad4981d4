/*
 * Plain checked Exception that signals a failure to initialise a transaction, message only.
 */
package com.jalsarex.jahia.client.backoffice.exception;

public class InitTransactionException extends Exception {
    private static final long serialVersionUID = -1926075113689598987L;

    public InitTransactionException(String message) {
        super(message);
    }
}
