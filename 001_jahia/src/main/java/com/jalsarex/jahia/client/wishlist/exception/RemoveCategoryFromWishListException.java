/*
 * Checked JCR RepositoryException subtype holding just a message, so any RepositoryException
 * handler catches it too.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class RemoveCategoryFromWishListException extends RepositoryException {

    private static final long serialVersionUID = -7900365482588076114L;

    public RemoveCategoryFromWishListException(String msg){
        super(msg);
    }
}
