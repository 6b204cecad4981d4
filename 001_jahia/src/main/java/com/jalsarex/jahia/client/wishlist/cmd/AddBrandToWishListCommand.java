/*
 * Holds three strings (a name, a brand and an owner email), fixed by the constructor and readable
 * only through getters.
 */
package com.jalsarex.jahia.client.wishlist.cmd;

public class AddBrandToWishListCommand {
    private String name;
    private String brand;
    private String owner_email;

    /**
     * No argument is checked, so null or empty strings are stored unchanged.
     */
    public AddBrandToWishListCommand(String name, String brand, String owner_email) {
        this.name = name;
        this.brand = brand;
        this.owner_email = owner_email;
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public String getOwner_email() {
        return owner_email;
    }
}
