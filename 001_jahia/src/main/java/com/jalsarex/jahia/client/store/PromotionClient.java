/*
 * Fetches promotions, filtered by a search model, or one promotion by id, returning JSON on
 * success and null otherwise.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.PromotionSearchModel;

import org.json.JSONException;

public class PromotionClient {

    public static JsonSource getPromotions(StoreClient client, PromotionSearchModel model) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/promotions");
        model.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        // Unlike the other list calls, this response is an object, and the promotions are read
        // from its list field.
        return result.isSuccess() ? result.getResultAsObject().get("list") : null;
    }

    public static JsonSource getPromotionById(StoreClient client, String promotionId) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/promotions/" + promotionId);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }

}
