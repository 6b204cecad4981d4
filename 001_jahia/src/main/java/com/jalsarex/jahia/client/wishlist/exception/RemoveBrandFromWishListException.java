/*
 * Checked subtype of JCR RepositoryException carrying only a message; handlers of
 * RepositoryException also catch it.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class RemoveBrandFromWishListException extends RepositoryException {

    private static final long serialVersionUID = -7030203311885785305L;

    public RemoveBrandFromWishListException(String msg){
        super(msg);
    }
}
