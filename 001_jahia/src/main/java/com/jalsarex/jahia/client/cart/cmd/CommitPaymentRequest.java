/*
 * Bean of three text fields, all null until set; PayActionsTest sets only the transaction uuid and
 * country before CartClient.commitCart, leaving lang null, and the order is then committed.
 */
package com.jalsarex.jahia.client.cart.cmd;

/**
 * JSON body of the link-to-transaction and commit calls.
 */
public class CommitPaymentRequest {
    private String lang;
    private String country;
    private String transactionUuid;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTransactionUuid() {
        return transactionUuid;
    }

    public void setTransactionUuid(String transactionUuid) {
        this.transactionUuid = transactionUuid;
    }
}
