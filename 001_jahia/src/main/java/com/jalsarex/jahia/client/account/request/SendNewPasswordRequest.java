/*
 * Mutable bean of five text properties, all null until set; it validates nothing, so a missing
 * sender or merchant id reaches the request body as null.
 */
package com.jalsarex.jahia.client.account.request;

/**
 * JSON body of the send-new-password call; each getter gives one key.
 */
public class SendNewPasswordRequest {
    private String email;
    private String fromEmail;
    private String fromName;
    private String merchantId;
    /**
     * Held as text, so the caller decides its format.
     */
    private String locale;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
