/*
 * Static helpers that call the backoffice cart-detail endpoints through a StoreClient. Each helper
 * builds its URL path from the transaction UUID and invokes it.
 */
package com.jalsarex.jahia.client.backoffice;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.backoffice.model.SubmitReturnItemsModel;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class BackofficeClient {
    public static JsonSource getOrderDetail(StoreClient client, String transactionUuid) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/backoffice/cartDetails/" + transactionUuid);
        ServerResult result = client.invoke(url);
        // Only a successful result is parsed as a JSON object, and any failure status yields null
        // rather than an exception.
        if (result.isSuccess())
            return result.getResultAsObject();
        return null;
    }

    public static boolean submitReturnItems(StoreClient client, String transactionUuid, String returnItemId, SubmitReturnItemsModel model) throws JSONException {
        ServerUrlPost url = client.initUrlPost("/backoffice/cartDetails/" + transactionUuid + "/" + returnItemId);
        // The model becomes the JSON body, and the caller learns only whether the call succeeded,
        // not the server's error detail.
        url.setJsonObject(model);
        ServerResult result = client.invoke(url);
        return result.isSuccess();
    }
}
