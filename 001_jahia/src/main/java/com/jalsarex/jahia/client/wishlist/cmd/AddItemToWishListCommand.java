/*
 * Holds four strings (product, name, product SKU and owner email), fixed at construction and
 * exposed only through getters.
 */
package com.jalsarex.jahia.client.wishlist.cmd;

public class AddItemToWishListCommand {
    private String product;
    private String name;
    private String product_sku;
    private String owner_email;

    /**
     * All four parameters are plain strings, so their order here decides which getter returns each
     * value; none is checked.
     */
    public AddItemToWishListCommand(String product, String name, String product_sku, String owner_email) {
        this.product = product;
        this.name = name;
        this.product_sku = product_sku;
        this.owner_email = owner_email;
    }

    public String getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    public String getProduct_sku() {
        return product_sku;
    }

    public String getOwner_email() {
        return owner_email;
    }
}
