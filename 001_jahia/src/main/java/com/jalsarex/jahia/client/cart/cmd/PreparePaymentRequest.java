/*
 * Bean of five text fields for preparing a payment, all null until set and unchecked here, so a
 * caller must fill whichever ones the payment side needs.
 */
package com.jalsarex.jahia.client.cart.cmd;

/**
 * JSON body of the prepare-payment call.
 */
public class PreparePaymentRequest {
    private String country;
    private String currency;
    private String state;
    /**
     * Buyer and shipping address are single strings, not nested objects, so each carries whatever
     * reference or text the caller builds.
     */
    private String buyer;
    private String shippingAddress;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }
}
