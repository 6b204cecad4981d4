/*
 * Plain checked Exception that signals a failure to select shipping, carrying only a message.
 */
package com.jalsarex.jahia.client.backoffice.exception;

public class SelectShippingException extends Exception {
    private static final long serialVersionUID = 8193024871950476863L;

    public SelectShippingException(String message) {
        super(message);
    }
}
