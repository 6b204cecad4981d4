/*
 * Static calls to the wishlist endpoints of a store server through a StoreClient. Each method asks
 * the client for a URL builder of the right HTTP verb, fills in the path, query or JSON body,
 * invokes it, and turns the ServerResult into a return value or a typed exception. Known failure
 * statuses map to the exception messages "unauthorized", "not.found" and, for additions,
 * "already.exist". A null result, any other status or a parse failure ends in "unknown".
 */
package com.jalsarex.jahia.client.wishlist;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlDelete;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.client.wishlist.cmd.AddBrandToWishListCommand;
import com.jalsarex.jahia.client.wishlist.cmd.AddCategoryToWishListCommand;
import com.jalsarex.jahia.client.wishlist.cmd.AddItemToWishListCommand;
import com.jalsarex.jahia.client.wishlist.cmd.AddWishListCommand;
import com.jalsarex.jahia.client.wishlist.exception.AddBrandToWishListException;
import com.jalsarex.jahia.client.wishlist.exception.AddCategoryToWishListException;
import com.jalsarex.jahia.client.wishlist.exception.AddItemToWishListException;
import com.jalsarex.jahia.client.wishlist.exception.AddWishListException;
import com.jalsarex.jahia.client.wishlist.exception.RemoveBrandFromWishListException;
import com.jalsarex.jahia.client.wishlist.exception.RemoveCategoryFromWishListException;
import com.jalsarex.jahia.client.wishlist.exception.RemoveItemFromWishListException;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WishListClient {
    private static final Logger logger = LoggerFactory.getLogger(WishListClient.class);

    /**
     * Returns null without any request when userInfos is null, and also on a null or unsuccessful
     * result. A JSONException from parsing the body reaches the caller.
     */
    public static JsonSource getWishlistList(
            StoreClient client,
            UserInfos userInfos,
            String wishlistUuid) throws JSONException {
        if (userInfos != null) {
            // With email e and uuid u, the request is GET
            // {base}/wishlists?owner_email=e&wishlist_uuid=u with URL-encoded values. A blank uuid
            // is dropped by addParam, so only owner_email is sent.
            ServerUrlGet url = client.initUrlGet("/wishlists");
            url.addParam("owner_email", userInfos.getEmail());
            url.addParam("wishlist_uuid", wishlistUuid);
            ServerResult result = client.invoke(url);
            if (result != null && result.isSuccess()) {
                return result.getResultAsObject();
            }
        }
        return null;
    }

    /**
     * userInfos is dereferenced without a check, so it must be non-null. On success, the response
     * body is returned as a string.
     */
    public static String createWishList(
            StoreClient client,
            String wishlistListUuid,
            UserInfos userInfos) throws AddWishListException {
        ServerUrlPost url = client.initUrlPost("/wishlists/" + wishlistListUuid + "/wishlist");
        // The body is the JSON form of an AddWishListCommand built from the user's email, shaped
        // by that class's public getters.
        url.setJsonObject(new AddWishListCommand(userInfos.getEmail()));
        ServerResult result = client.invoke(url);
        if (result != null) {
            try {
                if (result.isSuccess()) {
                    return result.getResultAsString().getString();
                } else {
                    // The switch has no default, so any other status, such as 500, leaves it and
                    // reaches the "unknown" throw below.
                    switch (result.getStatusCode()) {
                        case HttpServletResponse.SC_UNAUTHORIZED: // 401
                            throw new AddWishListException("unauthorized");
                        case HttpServletResponse.SC_NOT_FOUND: // 404
                            throw new AddWishListException("not.found");
                        case HttpServletResponse.SC_CONFLICT: // 409
                            throw new AddWishListException("already.exist");
                    }
                }
            } catch (JSONException ex) {
                // A body that cannot be read as a string is logged and then reported as "unknown".
                logger.error("Unabled to create a wishlist for " + wishlistListUuid, ex);
            }
        }
        throw new AddWishListException("unknown");
    }

    public static void addBrandToWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            AddBrandToWishListCommand cmd) throws AddBrandToWishListException {
        // Identifiers are concatenated into the path as given, without the URL encoding that query
        // values receive.
        ServerUrlPost url = client.initUrlPost("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/brand");
        // The command is serialized through transformeAsJson, so its public getters decide the
        // JSON fields and null properties are omitted.
        url.setJsonObject(cmd);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                // Any successful status counts, and the response body is not read.
                return;
            } else {
                // 401, 404 and 409 map to their own messages. Each case throws, so no case falls
                // through to the next.
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new AddBrandToWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new AddBrandToWishListException("not.found");
                    case HttpServletResponse.SC_CONFLICT: // 409
                        throw new AddBrandToWishListException("already.exist");
                }
            }
        }
        throw new AddBrandToWishListException("unknown");
    }

    /**
     * The owner email goes in the query string and is omitted when blank. Deletions map no 409, so
     * a conflict status is reported as "unknown".
     */
    public static void removeBrandFromWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            String wishBrandUuid,
            String ownerEmail) throws RemoveBrandFromWishListException {
        // With ids L, W and B, the request is DELETE
        // {base}/wishlists/L/wishlist/W/brand/B?owner_email=...
        ServerUrlDelete url = client.initUrlDelete("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/brand/" + wishBrandUuid);
        url.addParam("owner_email", ownerEmail);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return;
            } else {
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new RemoveBrandFromWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new RemoveBrandFromWishListException("not.found");
                }
            }
        }
        throw new RemoveBrandFromWishListException("unknown");
    }

    public static void addCategoryToWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            AddCategoryToWishListCommand cmd) throws AddCategoryToWishListException {
        // Same flow as addBrandToWishList, against the category sub-resource of the wishlist.
        ServerUrlPost url = client.initUrlPost("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/category");
        url.setJsonObject(cmd);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return;
            } else {
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new AddCategoryToWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new AddCategoryToWishListException("not.found");
                    case HttpServletResponse.SC_CONFLICT: // 409
                        throw new AddCategoryToWishListException("already.exist");
                }
            }
        }
        throw new AddCategoryToWishListException("unknown");
    }

    /**
     * Same flow as removeBrandFromWishList on the category sub-resource: 401 and 404 are mapped,
     * and everything else becomes "unknown".
     */
    public static void removeCategoryFromWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            String wishCategoryUuid,
            String ownerEmail) throws RemoveCategoryFromWishListException {
        ServerUrlDelete url = client.initUrlDelete("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/category/" + wishCategoryUuid);
        url.addParam("owner_email", ownerEmail);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return;
            } else {
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new RemoveCategoryFromWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new RemoveCategoryFromWishListException("not.found");
                }
            }
        }
        throw new RemoveCategoryFromWishListException("unknown");
    }

    public static void addItemToWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            AddItemToWishListCommand cmd) throws AddItemToWishListException {
        // Same flow as the brand and category additions; the fields of cmd become the JSON body
        // through its getters.
        ServerUrlPost url = client.initUrlPost("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/item");
        url.setJsonObject(cmd);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return;
            } else {
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new AddItemToWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new AddItemToWishListException("not.found");
                    case HttpServletResponse.SC_CONFLICT: // 409
                        throw new AddItemToWishListException("already.exist");
                }
            }
        }
        throw new AddItemToWishListException("unknown");
    }

    /**
     * Mirrors the other removals: owner_email is sent as a query parameter and omitted when blank,
     * and 409 is not mapped.
     */
    public static void removeItemFromWishList(
            StoreClient client,
            String wishlistListUuid,
            String wishlistUuid,
            String wishItemUuid,
            String ownerEmail) throws RemoveItemFromWishListException {
        ServerUrlDelete url = client.initUrlDelete("/wishlists/" + wishlistListUuid + "/wishlist/" + wishlistUuid + "/item/" + wishItemUuid);
        url.addParam("owner_email", ownerEmail);
        ServerResult result = client.invoke(url);
        if (result != null) {
            if (result.isSuccess()) {
                return;
            } else {
                switch (result.getStatusCode()) {
                    case HttpServletResponse.SC_UNAUTHORIZED: // 401
                        throw new RemoveItemFromWishListException("unauthorized");
                    case HttpServletResponse.SC_NOT_FOUND: // 404
                        throw new RemoveItemFromWishListException("not.found");
                }
            }
        }
        throw new RemoveItemFromWishListException("unknown");
    }

}
