/*
 * Serializable form bean carrying a store site's settings: base URL, store code, tracking name,
 * country and currency codes, page references and values tied to a minimum creation date. Bean
 * Validation annotations mark the required fields and put a floor under the numeric ones. Spring
 * formatting annotations control how numbers and the date are parsed from submitted text. The
 * getters and setters only store and return values, and nothing here checks one field against
 * another.
 */
package com.jalsarex.jahia.webflow.model.storeSiteSettings;

import java.io.Serializable;
import java.util.Calendar;

import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.NumberFormat;

public class StoreSiteModel implements Serializable {

    private static final long serialVersionUID = -7286386411503606122L;

    @NotEmpty
    private String baseUrl;

    @NotEmpty
    private String storeCode;

    @NotEmpty
    private String trackingName;

    /**
     * Required. The "#" pattern binds a plain whole number without grouping separators, and
     * DecimalMin of 0 rejects negatives while still allowing 0.
     */
    @NotNull
    @NumberFormat(pattern = "#")
    @DecimalMin("0")
    private Long onlyXLeftThreshold;

    /**
     * Country and currency codes carry no constraints and may stay null or empty.
     */
    private String countryCode;

    private String currencyCode;

    /**
     * Required, but checked only as non-null and non-empty; this class does not interpret its
     * value.
     */
    @NotEmpty
    private String creationDateMinChoose;

    /**
     * Defaults to 30, with type defaulting to "day". Unlike onlyXLeftThreshold it has no NotNull,
     * so a null value passes validation while a negative one fails.
     */
    @NumberFormat(pattern = "#")
    @DecimalMin("0")
    private Long number = new Long(30);

    private String type = "day";

    private String securityToken = "12345";

    /**
     * Parsed from text as two-digit day, two-digit month and four-digit year separated by slashes.
     * It has no constraint, so it may be null.
     */
    @DateTimeFormat(pattern="dd/MM/yyyy")
    private Calendar creationDateMin;

    /**
     * The settings, cart and checkout page fields are all required, while searchResultsPage below
     * has no constraint and may be null or empty.
     */
    @NotEmpty
    private String settingsPage;

    @NotEmpty
    private String cartPage;

    @NotEmpty
    private String checkoutPage;

    private String searchResultsPage;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public String getTrackingName() {
        return trackingName;
    }

    public void setTrackingName(String trackingName) {
        this.trackingName = trackingName;
    }

    public Long getOnlyXLeftThreshold() {
        return onlyXLeftThreshold;
    }

    public void setOnlyXLeftThreshold(Long onlyXLeftThreshold) {
        this.onlyXLeftThreshold = onlyXLeftThreshold;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCreationDateMinChoose() {
        return creationDateMinChoose;
    }

    public void setCreationDateMinChoose(String creationDateMinChoose) {
        this.creationDateMinChoose = creationDateMinChoose;
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Calendar getCreationDateMin() {
        return creationDateMin;
    }

    public void setCreationDateMin(Calendar creationDateMin) {
        this.creationDateMin = creationDateMin;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getSettingsPage() {
        return settingsPage;
    }

    public void setSettingsPage(String settingsPage) {
        this.settingsPage = settingsPage;
    }

    public String getCartPage() {
        return cartPage;
    }

    public void setCartPage(String cartPage) {
        this.cartPage = cartPage;
    }

    public String getCheckoutPage() {
        return checkoutPage;
    }

    public void setCheckoutPage(String checkoutPage) {
        this.checkoutPage = checkoutPage;
    }

    public String getSearchResultsPage() {
        return searchResultsPage;
    }

    public void setSearchResultsPage(String searchResultsPage) {
        this.searchResultsPage = searchResultsPage;
    }
}
