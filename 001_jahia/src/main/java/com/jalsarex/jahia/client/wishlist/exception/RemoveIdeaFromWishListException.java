/*
 * Checked subtype of RepositoryException that carries only a message; catching RepositoryException
 * also catches this one.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class RemoveIdeaFromWishListException extends RepositoryException {

    private static final long serialVersionUID = 3136805697314112637L;

    public RemoveIdeaFromWishListException(String msg){
        super(msg);
    }
}
