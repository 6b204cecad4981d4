/*
 * Plain checked Exception, not a RepositoryException, for failures fetching active country states,
 * message only.
 */
package com.jalsarex.jahia.client.account.exception;

public class GetActiveCountryStateException extends Exception {
    private static final long serialVersionUID = -5733967114915998515L;

    public GetActiveCountryStateException(String message) {
        super(message);
    }
}
