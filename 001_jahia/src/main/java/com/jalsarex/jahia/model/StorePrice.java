/*
 * Mutable amount with a freeTax flag. SkuInfo compares these amounts with exact equality and
 * treats a 0.0 sale amount as no sale.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

public class StorePrice implements Serializable {
    private double price;
    private boolean freeTax;

    public StorePrice(double price, boolean freeTax) {
        this.price = price;
        this.freeTax = freeTax;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isFreeTax() {
        return freeTax;
    }

    public void setFreeTax(boolean freeTax) {
        this.freeTax = freeTax;
    }
}
