package com.jalsarex.jahia.client.backoffice.model;

/**
 * The quantity to return and the reason, fixed once constructed.
 */
public class SubmitReturnItemsModel {
    private long quantity;
    private String motivation;

    public SubmitReturnItemsModel(long quantity, String motivation) {
        this.quantity = quantity;
        this.motivation = motivation;
    }

    public long getQuantity() {
        return quantity;
    }

    public String getMotivation() {
        return motivation;
    }
}
