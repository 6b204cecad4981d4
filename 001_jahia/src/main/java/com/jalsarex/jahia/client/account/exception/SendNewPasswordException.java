/*
 * Plain checked Exception that signals a failure to send a new password, carrying only a message.
 */
package com.jalsarex.jahia.client.account.exception;

/**
 * Send new password exception
 */
public class SendNewPasswordException extends Exception {

    private static final long serialVersionUID = -4756321484654516246L;

    public SendNewPasswordException(String message) {
        super(message);
    }

}
