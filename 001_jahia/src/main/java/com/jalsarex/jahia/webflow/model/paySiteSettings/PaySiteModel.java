/*
 * Mutable form bean checked by bean validation: @NotEmpty rejects null or empty text but accepts
 * whitespace, and no field's format (URL, e-mail address, page path) is checked.
 */
package com.jalsarex.jahia.webflow.model.paySiteSettings;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The pay site settings form. The server settings are required, since PayClient.init reads each of
 * them; billPageFormat is optional. Page fields hold page paths and are read by name.
 */
public class PaySiteModel implements Serializable {

    private static final long serialVersionUID = 5273094517723356106L;

    @NotEmpty
    private String baseUrl;

    /**
     * Any non-empty text passes; nothing checks it against a known merchant.
     */
    @NotEmpty
    private String merchantId;

    /**
     * Stored and returned as given, with no encoding here.
     */
    @NotEmpty
    private String secretKey;

    /**
     * Any non-empty text is accepted as the cookie name, including text with spaces.
     */
    @NotEmpty
    private String cookieSessionName;

    /**
     * The one unconstrained field, so null or empty passes validation.
     */
    private String billPageFormat;

    /**
     * Only non-emptiness is checked; an ill-formed address still passes.
     */
    @NotEmpty
    private String fromEmail;

    /**
     * Pairs with fromEmail; both are required, so a form with only one of them fails.
     */
    @NotEmpty
    private String fromName;

    /**
     * Each page field must be non-empty; whether it names an existing page is not checked here.
     */
    @NotEmpty
    private String loginPage;

    @NotEmpty
    private String createUserPage;

    @NotEmpty
    private String emailValidationPage;

    @NotEmpty
    private String myAccountPage;

    /**
     * Last required field; the bean is valid only when all eleven constrained fields are
     * non-empty.
     */
    @NotEmpty
    private String wishlistPage;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getCookieSessionName() {
        return cookieSessionName;
    }

    public void setCookieSessionName(String cookieSessionName) {
        this.cookieSessionName = cookieSessionName;
    }

    public String getBillPageFormat() {
        return billPageFormat;
    }

    public void setBillPageFormat(String billPageFormat) {
        this.billPageFormat = billPageFormat;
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

    public String getLoginPage() {
        return loginPage;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }

    public String getCreateUserPage() {
        return createUserPage;
    }

    public void setCreateUserPage(String createUserPage) {
        this.createUserPage = createUserPage;
    }

    public String getEmailValidationPage() {
        return emailValidationPage;
    }

    public void setEmailValidationPage(String emailValidationPage) {
        this.emailValidationPage = emailValidationPage;
    }

    public String getMyAccountPage() {
        return myAccountPage;
    }

    public void setMyAccountPage(String myAccountPage) {
        this.myAccountPage = myAccountPage;
    }

    public String getWishlistPage() {
        return wishlistPage;
    }

    public void setWishlistPage(String wishlistPage) {
        this.wishlistPage = wishlistPage;
    }
}
