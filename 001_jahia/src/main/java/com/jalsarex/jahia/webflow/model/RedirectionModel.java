/*
 * One-property mutable bean; the URL is null until set, and nothing here checks its form.
 */
package com.jalsarex.jahia.webflow.model;

import java.io.Serializable;

/**
 * The URL a flow redirects to.
 */
public class RedirectionModel implements Serializable {

    private static final long serialVersionUID = -2386120573094187320L;

    private String redirectURL;

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }
}
