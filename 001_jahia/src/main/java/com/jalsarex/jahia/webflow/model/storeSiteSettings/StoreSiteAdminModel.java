/*
 * Serializable form bean holding an admin URL and a secret for store site settings. Both fields
 * carry NotEmpty, so validation fails unless each is non-null and non-empty.
 */
package com.jalsarex.jahia.webflow.model.storeSiteSettings;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class StoreSiteAdminModel implements Serializable {

    private static final long serialVersionUID = -7587025560945729989L;

    @NotEmpty
    private String adminUrl;

    @NotEmpty
    private String secret;

    public String getAdminUrl() {
        return adminUrl;
    }

    public void setAdminUrl(String adminUrl) {
        this.adminUrl = adminUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
