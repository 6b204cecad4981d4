/*
 * Holds a name, a category and an owner email, all set once by the constructor and exposed only
 * through getters.
 */
package com.jalsarex.jahia.client.wishlist.cmd;

public class AddCategoryToWishListCommand {
    private String name;
    private String category;
    private String owner_email;

    /**
     * Arguments are stored as given, without any check for null or empty values.
     */
    public AddCategoryToWishListCommand(String name, String category, String owner_email) {
        this.name = name;
        this.category = category;
        this.owner_email = owner_email;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getOwner_email() {
        return owner_email;
    }
}
