/*
 * Static helpers that query the store server's categories endpoint through a StoreClient,
 * returning JSON on success and null on failure. Path-based lookups reuse the list endpoint with a
 * CategoryQueryParser filter rather than a dedicated route.
 */
package com.jalsarex.jahia.client.store;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.CategoryQueryParser;

import org.json.JSONException;

public class CategoryClient {

    public static JsonSource getCategories(StoreClient client,
            CategoryQueryParser search) throws JSONException {
        ServerUrlGet url = client.initUrlGet("/categories");
        search.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getCategoryByPath(StoreClient client, String path) throws JSONException {
        // Passes the path to the parser with the true flag, and the first element of the resulting
        // array is taken as the match.
        CategoryQueryParser search = new CategoryQueryParser(true, path);
        ServerUrlGet url = client.initUrlGet("/categories");
        search.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        if(result.isSuccess()) {
            JsonSource json = result.getResultAsArray();
            // The null and size checks make an empty result return null instead of failing on
            // get(0).
            if(json != null && json.size() > 0) {
                return json.get(0);
            }
        }
        return null;

    }

    public static JsonSource getCategoriesByParentPath(StoreClient client, String path) throws JSONException {
        // The suffix is regex syntax for one more segment without a slash: for parent /a, /a/b
        // matches but /a/b/c does not.
        CategoryQueryParser search = new CategoryQueryParser(true, path + "/[^/]+");
        ServerUrlGet url = client.initUrlGet("/categories");
        search.addToServerUrl(url);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsArray() : null;
    }

    public static JsonSource getCategoryById(StoreClient client, String categoryId) throws JSONException {
        // The id is appended to the path unchanged.
        ServerUrlGet url = client.initUrlGet("/categories/" + categoryId);
        ServerResult result = client.invoke(url);
        return result.isSuccess() ? result.getResultAsObject() : null;
    }
}
