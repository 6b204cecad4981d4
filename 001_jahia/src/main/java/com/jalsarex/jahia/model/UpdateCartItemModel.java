package com.jalsarex.jahia.model;

/**
 * JSON body of the update-cart-item call.
 */
public class UpdateCartItemModel {
    private int quantity;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
