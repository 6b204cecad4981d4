/*
 * Fetches the currency list, or one currency by code, from the store server, returning JSON on
 * success and null otherwise.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class CurrencyClient {

    public static JsonSource getCurrencies(StoreClient client) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/currencies");
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getCurrencyByCode(StoreClient client, String currencyCode) throws JSONException {
        // The currency code is appended to the path unchanged.
        ServerUrlGet url = client.initUrlGet("/currencies/" + currencyCode);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }

}
