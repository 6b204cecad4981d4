/*
 * Serializable holder for two UUID strings, one for a wishlist and one for a wishlist list; the
 * constructor sets both and the setters can replace either.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

public class Wishlist implements Serializable{

    private String wishlistListUuid;
    private String wishlistUuid;

    public Wishlist(String wishlistListUuid, String wishlistUuid) {
        this.wishlistListUuid = wishlistListUuid;
        this.wishlistUuid = wishlistUuid;
    }

    public String getWishlistListUuid() {
        return wishlistListUuid;
    }

    public void setWishlistListUuid(String wishlistListUuid) {
        this.wishlistListUuid = wishlistListUuid;
    }

    public String getWishlistUuid() {
        return wishlistUuid;
    }

    public void setWishlistUuid(String wishlistUuid) {
        this.wishlistUuid = wishlistUuid;
    }
}
