/*
 * Bean of two text fields, country and state, both null until set; unlike the prepare-payment body
 * it carries no currency, buyer or shipping address.
 */
package com.jalsarex.jahia.client.cart.cmd;

/**
 * JSON body of the cancel-payment call.
 */
public class CancelPaymentRequest {
    private String country;
    private String state;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
