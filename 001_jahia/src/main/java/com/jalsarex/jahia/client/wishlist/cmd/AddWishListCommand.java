/*
 * Builds a wish list request from only an owner email, deriving every other value inside the
 * constructor.
 */
package com.jalsarex.jahia.client.wishlist.cmd;

public class AddWishListCommand {
    private String name;
    private String visibility;
    private boolean defaultIndicator;
    private String owner_email;

    /**
     * For an email E the name becomes "Wishlist of " followed by E, so a null email gives
     * "Wishlist of null"; visibility is "Private" and the default flag is true.
     */
    public AddWishListCommand(String owner_email) {
        this.name = "Wishlist of " + owner_email;
        this.visibility = "Private";
        this.defaultIndicator = true;
        this.owner_email = owner_email;
    }

    public String getName() {
        return name;
    }

    public String getVisibility() {
        return visibility;
    }

    public boolean isDefaultIndicator() {
        return defaultIndicator;
    }

    public String getOwner_email() {
        return owner_email;
    }
}
