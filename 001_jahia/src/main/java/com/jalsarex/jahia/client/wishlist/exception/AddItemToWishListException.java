/*
 * Checked subtype of RepositoryException carrying a message only; catching RepositoryException
 * also covers it.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class AddItemToWishListException extends RepositoryException {

    private static final long serialVersionUID = -2426748324294237511L;

    public AddItemToWishListException(String msg){
        super(msg);
    }
}
