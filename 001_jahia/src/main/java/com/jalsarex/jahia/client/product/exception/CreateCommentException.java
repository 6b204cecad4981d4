/*
 * RepositoryException subtype with only a message constructor, so callers can catch this case
 * apart from other repository errors.
 */
package com.jalsarex.jahia.client.product.exception;

import javax.jcr.RepositoryException;

public class CreateCommentException extends RepositoryException {
    private static final long serialVersionUID = 4373530612012023938L;

    public CreateCommentException(String message) {
        super(message);
    }
}
