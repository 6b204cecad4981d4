package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

/**
 * Create account exception. The source names the form field the error belongs to, or is null
 * for a global error.
 */
public class CreateAccountException extends RepositoryException {

    private static final long serialVersionUID = -4871260915463728051L;

    private String source;

    public CreateAccountException(String message) {
        super(message);
    }

    public String getSource() {
        return source;
    }

}
