/*
 * Holds payment data for a checkout step as a serializable bean: a transaction id, the URL the
 * transaction is submitted to, and the cart and shipping amounts as whole longs. The total is not
 * stored but computed from the two amounts on each read, so setting either amount changes it at
 * once.
 */
package com.jalsarex.jahia.webflow.model.checkout;

import java.io.Serializable;

public class PaymentModel implements Serializable {

    private static final long serialVersionUID = 5427698170987617757L;

    public static final String EVEN_ID_END = "end";
    private String transaction_id;
    private String transactionSubmitUrl;

    /**
     * Both amounts start at zero, so before any setter runs the total is zero.
     */
    private long cartAmount = 0;

    private long shippingAmount;

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getTransactionSubmitUrl() {
        return transactionSubmitUrl;
    }

    public void setTransactionSubmitUrl(String transactionSubmitUrl) {
        this.transactionSubmitUrl = transactionSubmitUrl;
    }

    /**
     * Sum of cart and shipping amounts, e.g. cart 1500 plus shipping 500 gives 2000. There is no
     * matching setter, and long addition wraps silently on overflow.
     */
    public long getTransaction_amount() {
        return cartAmount + shippingAmount;
    }

    public long getCartAmount() {
        return cartAmount;
    }

    public void setCartAmount(long cartAmount) {
        this.cartAmount = cartAmount;
    }

    public long getShippingAmount() {
        return shippingAmount;
    }

    public void setShippingAmount(long shippingAmount) {
        this.shippingAmount = shippingAmount;
    }
}
