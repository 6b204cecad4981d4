/*
 * Serializable form bean holding one admin URL for payment site settings. NotEmpty makes
 * validation fail on a null or empty value.
 */
package com.jalsarex.jahia.webflow.model.paySiteSettings;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class PaySiteAdminModel implements Serializable {

    private static final long serialVersionUID = -4400731887514164479L;

    @NotEmpty
    private String adminUrl;

    public String getAdminUrl() {
        return adminUrl;
    }

    public void setAdminUrl(String adminUrl) {
        this.adminUrl = adminUrl;
    }
}
