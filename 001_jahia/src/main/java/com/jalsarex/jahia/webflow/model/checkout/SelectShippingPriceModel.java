/*
 * Serializable form bean recording which shipping price was picked, as a path string, and whether
 * the shipping address was changed. Bean Validation rejects a null or empty path, while the flag
 * defaults to false.
 */
package com.jalsarex.jahia.webflow.model.checkout;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class SelectShippingPriceModel implements Serializable {

    private static final long serialVersionUID = -1976555956127597404L;

    @NotEmpty
    private String shippingPricePath;

    private boolean shippingAddressUpdated;

    public String getShippingPricePath() {
        return shippingPricePath;
    }

    public void setShippingPricePath(String shippingPricePath) {
        this.shippingPricePath = shippingPricePath;
    }

    public boolean isShippingAddressUpdated() {
        return shippingAddressUpdated;
    }

    public void setShippingAddressUpdated(boolean shippingAddressUpdated) {
        this.shippingAddressUpdated = shippingAddressUpdated;
    }
}
