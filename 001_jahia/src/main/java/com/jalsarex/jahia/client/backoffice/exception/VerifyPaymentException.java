/*
 * Plain checked Exception that signals a failure to verify payment, carrying only a message.
 */
package com.jalsarex.jahia.client.backoffice.exception;

public class VerifyPaymentException extends Exception {
    private static final long serialVersionUID = 3639997285753874946L;

    public VerifyPaymentException(String message) {
        super(message);
    }
}
