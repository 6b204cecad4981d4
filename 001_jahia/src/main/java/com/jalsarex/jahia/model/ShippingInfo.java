package com.jalsarex.jahia.model;

import java.io.Serializable;

/**
 * The country and state the visitor ships to, as kept in the session.
 */
public class ShippingInfo implements Serializable {
    private static final long serialVersionUID = -5712630998720184027L;

    private String country;
    private String state;

    public ShippingInfo(String country, String state) {
        this.country = country;
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }
}
