/*
 * Removes a brand entry from the signed-in user's wishlist through the store's wishlist service
 * and returns the outcome as JSON with HTTP 200. The resource is the wishlist entry node, and its
 * uuid property identifies the entry to the service. The wrapper supplies the list and wishlist
 * uuids. The cached wishlist is flushed after the removal.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.exception.RemoveBrandFromWishListException;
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

public class RemoveBrandFromWishListAction extends AbstractWishlistAction {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();
        try {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos == null) {
                // Reported as wishlist.removeBrand.error.unknown, because the exception message is
                // appended to the key.
                throw new RemoveBrandFromWishListException("unknown");
            }
            StoreDataSource dataSource = getStoreDataSource(renderContext);

            String wishBrandUuid = resource.getNode().getPropertyAsString("uuid");
            Wishlist wrapper = getWishListWrapper(dataSource);

            WishListClient.removeBrandFromWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), wishBrandUuid, userInfos.getEmail());
            flushWishlist(dataSource);
            json.put("success", true);
            json.put("msg", getMessage(renderContext, "wishlist.addCategory.success", resource.getNode().getDisplayableName()));

            json.put("success", true);
            // These puts replace the values written just above, so the client receives the
            // wishlist.removeBrand.success message.
            json.put("msg", getMessage(renderContext, "wishlist.removeBrand.success"));
        } catch (RemoveBrandFromWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.removeBrand.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.removeBrand.error.unknown"));
            logger.error("Unabled to remove brand from wishlist", ex);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
