/*
 * Handles a request to remove one item from the connected user's wishlist. It answers with HTTP
 * status 200 and a JSON body whose success flag and localized msg report the outcome. It reads the
 * item uuid from the current resource node and gets the list and wishlist uuids from the inherited
 * wishlist wrapper. It then calls the wishlist client with the user's email and flushes the cached
 * wishlist for the store data source. Failures are reported inside the JSON body, not as an HTTP
 * error status.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.exception.RemoveItemFromWishListException;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.model.Wishlist;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;

public class RemoveItemFromWishListAction extends AbstractWishlistAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        JSONObject json = new JSONObject();
        try {

            // A missing connected user is thrown as the typed exception with code "unknown", so
            // the first catch maps it to the message key wishlist.removeItem.error.unknown.
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos == null) {
                throw new RemoveItemFromWishListException("unknown");
            }

            StoreDataSource sds = getStoreDataSource(renderContext);

            String wishItemUuid = resource.getNode().getPropertyAsString("uuid");

            Wishlist wrapper = getWishListWrapper(sds);
            WishListClient.removeItemFromWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), wishItemUuid, userInfos.getEmail());

            // Flushing comes after the remote call, so later reads fetch the wishlist without the
            // removed item. It is skipped whenever the call throws.
            flushWishlist(sds);

            json.put("success", true);
            json.put("msg", getMessage(renderContext, "wishlist.addCategory.success", resource.getNode().getDisplayableName()));
            json.put("success", true);
            json.put("msg", getMessage(renderContext, "wishlist.removeItem.success"));

        } catch (RemoveItemFromWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.removeItem.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.removeItem.error.unknown"));
            logger.error("Unabled to remove item from wishlist", ex);
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
