/*
 * Static helpers that fetch brand JSON from the store server through a StoreClient. Each one
 * builds a GET url, invokes it, and returns the parsed body on success or null otherwise.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.BrandQueryParser;

import org.json.JSONException;

public class BrandClient {

    public static JsonSource getBrands(StoreClient client,
            BrandQueryParser search) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/brands");
        // The parser appends its search criteria as query parameters before the call.
        search.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        // List calls return an array source, while single lookups return an object source.
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getBrandByName(StoreClient client, String brandName) throws JSONException {
        // The name goes through the client's urlEncode, whereas getBrandById appends its id to the
        // path unchanged.
        ServerUrlGet url = client.initUrlGet("/brands/name/" + client.urlEncode(brandName));
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }

    public static JsonSource getBrandById(StoreClient client, String brandId) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/brands/id/" + brandId);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;

    }
}
