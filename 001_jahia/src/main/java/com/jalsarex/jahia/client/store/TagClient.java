/*
 * Static helpers that fetch tags through a StoreClient: a filtered list, or a single tag by name
 * or by id. Each returns the JSON body on success or null on failure.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.TagQueryParser;

import org.json.JSONException;

public class TagClient {

    public static JsonSource getTags(StoreClient client, TagQueryParser model) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/tags");
        // The parser adds its criteria as query parameters.
        model.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getTagByName(StoreClient client, String tagName) throws JSONException {
        // Name and id go into distinct sub-paths, so the server can tell which kind of lookup is
        // meant.
        ServerUrlGet url = client.initUrlGet("/tags/name/" + tagName);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }

    public static JsonSource getTagById(StoreClient client, String tagId) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/tags/id/" + tagId);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }
}
