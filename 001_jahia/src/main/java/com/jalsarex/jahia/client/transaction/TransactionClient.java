/*
 * Calls the payment server through a PayClient for the checkout steps of choosing shipping,
 * opening a transaction and verifying payment, and also lists and downloads transactions. The
 * checkout steps read request-scoped TransactionInfos from CFRequestContext and turn failures into
 * typed exceptions that carry a message key. The list and download calls return null on failure
 * instead. verifyPayment sends a transaction_id taken from the model, which is the kind of value
 * initTransaction returns.
 */
package com.jalsarex.jahia.client.transaction;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.backoffice.exception.InitTransactionException;
import com.jalsarex.jahia.client.backoffice.exception.SelectShippingException;
import com.jalsarex.jahia.client.backoffice.exception.VerifyPaymentException;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.query.SearchQueryParser;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionClient {

    // ------------------------------------------------------------------------
    // Class fields
    // ------------------------------------------------------------------------

    private static final Logger logger = LoggerFactory
            .getLogger(TransactionClient.class);

    /**
     * Posts the chosen shipment and rate and returns the server's object on success; every other
     * outcome throws SelectShippingException with a message key.
     */
    public static JsonSource selectShipping(PayClient client,
            String shipmentId, String rateId) throws SelectShippingException, JSONException {

        ServerUrlPost url = client.initUrlPost("/transaction/select-shipping");
        TransactionInfos transactionInfos = CFRequestContext.getTransactionInfos();
        // Cart provider and keys are sent only when the request carries transaction infos;
        // otherwise only the shipment and rate ids go out.
        if (transactionInfos != null) {
            url.addFormParam("cartProvider", transactionInfos.getCartProvider());
            url.addFormParam("cartKeys", transactionInfos.getCartKeys());
        }
        url.addFormParam("shipmentId", shipmentId);
        url.addFormParam("rateId", rateId);

        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return result.getResultAsObject();
            }
            // On a failed call the body is read as an error object whose type picks the key; any
            // other type, or a null result, falls through to not.found.
            JsonSource err = result.getResultAsObject();
            String type = err.get("type").getString();
            if ("ShippingInternationalUnauthorized".equals(type)) {
                throw new SelectShippingException("shippingInternational.unauthorized");
            }
        }
        throw new SelectShippingException("not.found");
    }

    /**
     * Posts the merchant secret and amount, adding currency and extra data when transaction infos
     * are present, and returns the server's transaction_id.
     */
    public static String initTransaction(PayClient client, PaymentModel model)
            throws InitTransactionException {

        ServerUrlPost url = client.initUrlPost("/transaction/init");
        url.addFormParam("merchant_secret", client.getSecretKey());
        url.addFormParam("transaction_amount",
                model.getTransaction_amount());
        TransactionInfos transactionInfos = CFRequestContext.getTransactionInfos();
        if (transactionInfos != null) {
            url.addFormParam("currency_code", transactionInfos.getCurrencyCode());
            url.addFormParam("currency_rate", transactionInfos.getCurrencyRate());
            url.addFormParam("extra", transactionInfos.getTransactionExtra());
        }

        ServerResult result = client.invoke(url);
        if (result != null && result.isSuccess()) {
            try {
                JsonSource json = result.getResultAsObject();
                if (json != null) {
                    return json.get("transaction_id").getString();
                }
            }
            catch (JSONException ex) {
                // A JSONException, for example a missing transaction_id, is only logged and then
                // ends in the unknown exception below, so callers see a single failure type.
                logger.error("Unabled to init transaction ", ex);
            }
        }
        throw new InitTransactionException("unknown");
    }

    /**
     * Returns true only when the result field is success. A non-empty error_shipment throws
     * shipment.error, and any other answer returns false.
     */
    public static boolean verifyPayment(PayClient client, PaymentModel model) throws VerifyPaymentException {

        ServerUrlGet url = client.initUrlGet("/transaction/verify");
        url.addParam("merchant_secret", client.getSecretKey());
        url.addParam("transaction_amount", model.getTransaction_amount());
        url.addParam("transaction_id", model.getTransaction_id());
        ServerResult result = client.invoke(url);
        if (result != null && result.isSuccess()) {
            try {
                JsonSource json = result.getResultAsObject();
                if (json != null) {
                    if ("success".equals(json.get("result").getString())) {
                        return true;
                    }
                    // This is checked only after the result field fails the success check. For
                    // example, result "failed" with an empty error_shipment returns false. The
                    // VerifyPaymentException thrown here is not caught by the JSONException
                    // handler and reaches the caller.
                    if (StringUtils.isNotEmpty(json.get("error_shipment").getString())) {
                        throw new VerifyPaymentException("shipment.error");
                    }
                    return false;
                }
            }
            catch (JSONException ex) {
                logger.error("Unabled to verify payment ", ex);
            }
        }
        // A failed call, a null body or a JSON error all end here as unknown.
        throw new VerifyPaymentException("unknown");
    }

    /**
     * Lists back-office transactions filtered by email plus the parser's criteria, returning an
     * array or null on failure.
     */
    public static JsonSource listTransactionsByCriteria(PayClient client, String email, SearchQueryParser search) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/backoffice/transactions");
        url.addParam("email", email);
        search.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        return result != null && result.isSuccess() ? result.getResultAsArray() : null;
    }

    /**
     * Returns the raw bytes of the requested page of one transaction for the given language and
     * country, or null when the call fails or returns no result.
     */
    public static byte[] download(PayClient client, String transactionUUID, String page, String langCountry) {
        ServerUrlGet url = client.initUrlGet("/transaction/download/" + transactionUUID);
        url.addParam("page", page);
        url.addParam("langCountry", langCountry);
        ServerResult result = client.invoke(url);
        return result != null && result.isSuccess() ? result.getResultAsBytes() : null;
    }

}
