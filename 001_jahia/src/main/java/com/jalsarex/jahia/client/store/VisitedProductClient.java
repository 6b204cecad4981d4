/*
 * Fetches the visited-product history as a JSON array in a single call, or null on failure.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class VisitedProductClient {

    public static JsonSource getHistory(StoreClient client) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/history");
        // Passing Integer.MAX_VALUE as the page size asks for the whole history in one page.
        url.addParam("maxItemsPerPage", Integer.MAX_VALUE);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

}
