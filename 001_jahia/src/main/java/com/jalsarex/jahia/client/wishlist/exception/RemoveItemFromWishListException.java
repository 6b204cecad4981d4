/*
 * Checked JCR RepositoryException subtype with only a message, so code catching
 * RepositoryException also receives it.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class RemoveItemFromWishListException extends RepositoryException {

    private static final long serialVersionUID = -8090855494534250383L;

    public RemoveItemFromWishListException(String msg){
        super(msg);
    }
}
