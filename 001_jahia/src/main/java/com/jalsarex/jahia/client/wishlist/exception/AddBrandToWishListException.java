/*
 * Checked JCR RepositoryException subtype carrying only a message, caught by any
 * RepositoryException handler.
 */
package com.jalsarex.jahia.client.wishlist.exception;

import javax.jcr.RepositoryException;

public class AddBrandToWishListException extends RepositoryException {

    private static final long serialVersionUID = 8479945485961798907L;

    public AddBrandToWishListException(String msg){
        super(msg);
    }
}
