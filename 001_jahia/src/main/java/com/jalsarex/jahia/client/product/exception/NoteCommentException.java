/*
 * RepositoryException subtype with only a message constructor, so callers can catch this case
 * apart from other repository errors.
 */
package com.jalsarex.jahia.client.product.exception;

import javax.jcr.RepositoryException;

public class NoteCommentException extends RepositoryException {
    private static final long serialVersionUID = -3846438254873340085L;

    public NoteCommentException(String message) {
        super(message);
    }
}
