/*
 * Mutable bean whose fields all start at their Java defaults (0, null, false) until a setter fills
 * them.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

/**
 * The transaction being paid, as kept in the session between prepare and payment.
 */
public class TransactionInfos implements Serializable {
    private static final long serialVersionUID = 7354197245617283130L;

    /**
     * A long, so the amount has no fractional part; the unit it counts is set by the caller.
     */
    private long amount;
    private String currencyCode;
    /**
     * A double rate stored beside the code; nothing here applies it to the amount.
     */
    private double currencyRate;
    private String transactionExtra;
    /**
     * Defaults to false, so an instance reads as unsuccessful until setSuccess(true) is called.
     */
    private boolean success;
    private String cartProvider;
    /**
     * Held as one string; nothing here splits or checks it.
     */
    private String cartKeys;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    public String getTransactionExtra() {
        return transactionExtra;
    }

    public void setTransactionExtra(String transactionExtra) {
        this.transactionExtra = transactionExtra;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCartProvider() {
        return cartProvider;
    }

    public void setCartProvider(String cartProvider) {
        this.cartProvider = cartProvider;
    }

    public String getCartKeys() {
        return cartKeys;
    }

    public void setCartKeys(String cartKeys) {
        this.cartKeys = cartKeys;
    }
}
