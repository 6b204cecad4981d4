/*
 * Adds a product SKU to the signed-in user's wishlist through the store's wishlist service and
 * reports the outcome as JSON with HTTP 200. The resource is the SKU node, and the product is
 * found two levels above it. The product id, product name, SKU id and the user's email form the
 * command. The cached wishlist is flushed after the add, but no repository lookup follows, so no
 * wishitem path is returned.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.cmd.AddItemToWishListCommand;
import com.jalsarex.jahia.client.wishlist.exception.AddItemToWishListException;
import com.jalsarex.jahia.client.wishlist.exception.AddWishListException;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.model.Wishlist;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;

public class AddItemToWishListAction extends AbstractWishlistAction {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();
        try {
            // The SKU node is expected two levels below its product. This step is inside the try,
            // so a failure here is reported as the unknown error.
            JCRNodeWrapper productNode = resource.getNode().getParent().getParent();
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos == null) {
                throw new AddItemToWishListException("unknown");
            }
            StoreDataSource dataSource = getStoreDataSource(renderContext);
            Wishlist wrapper = getWishListWrapper(dataSource);

            String name = productNode.getPropertyAsString("name");
            String product = productNode.getPropertyAsString("id");
            String sku = resource.getNode().getPropertyAsString("id");
            // The arguments here are product id, name, SKU id and email, an order that differs
            // from the brand and category commands.
            AddItemToWishListCommand model = new AddItemToWishListCommand(product, name, sku, userInfos.getEmail());
            WishListClient.addItemToWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), model);
            flushWishlist(dataSource);

            json.put("success", true);
            json.put("msg", getMessage(renderContext, "wishlist.addItem.success"));
        } catch (AddWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addItem.error.unknown"));
        } catch (AddItemToWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addItem.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addItem.error.unknown"));
            logger.error("Unabled to add item to wishlist", ex);
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
