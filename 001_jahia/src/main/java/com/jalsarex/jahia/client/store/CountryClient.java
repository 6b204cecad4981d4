/*
 * Fetches the country list, or one country by code, from the store server, returning JSON on
 * success and null otherwise.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class CountryClient {

    public static JsonSource getCountries(StoreClient client) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/countries");
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getCountryByCode(StoreClient client, String code) throws JSONException {
        // The code is appended to the path unchanged, so the lookup is by exact path segment.
        ServerUrlGet url = client.initUrlGet("/countries/" + code);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }

}
