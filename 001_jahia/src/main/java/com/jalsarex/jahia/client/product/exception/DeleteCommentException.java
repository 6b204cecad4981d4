/*
 * RepositoryException subtype with only a message constructor, so callers can catch this case
 * apart from other repository errors.
 */
package com.jalsarex.jahia.client.product.exception;

import javax.jcr.RepositoryException;

public class DeleteCommentException extends RepositoryException {
    private static final long serialVersionUID = -1291078423187196703L;

    public DeleteCommentException(String message) {
        super(message);
    }
}
