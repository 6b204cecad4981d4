/*
 * RepositoryException subtype with only a message constructor, so callers can catch this case
 * apart from other repository errors.
 */
package com.jalsarex.jahia.client.product.exception;

import javax.jcr.RepositoryException;

public class UpdateCommentException extends RepositoryException {
    private static final long serialVersionUID = -6424637547339024059L;

    public UpdateCommentException(String message) {
        super(message);
    }
}
