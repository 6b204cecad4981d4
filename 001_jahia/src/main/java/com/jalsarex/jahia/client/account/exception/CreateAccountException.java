package com.jalsarex.jahia.client.account.exception;

import javax.jcr.RepositoryException;

/**
 * Create account exception. Its errors are global: the source, a form field name, is always null.
 */
public class CreateAccountException extends RepositoryException {

    private static final long serialVersionUID = -4871260915463728051L;

    public CreateAccountException(String message) {
        super(message);
    }

    public String getSource() {
        return null;
    }

}
