/*
 * Holds a country code, a state code and a shipping address string. The constructor sets all
 * three, and the class has no setters, so the getters always return those values.
 */
package com.jalsarex.jahia.model;

public class ActiveCountryStateShipping {
    private String countryCode;
    private String stateCode;
    private String shippingAddress;

    public ActiveCountryStateShipping(String countryCode, String stateCode, String shippingAddress) {
        this.countryCode = countryCode;
        this.stateCode = stateCode;
        this.shippingAddress = shippingAddress;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }
}
