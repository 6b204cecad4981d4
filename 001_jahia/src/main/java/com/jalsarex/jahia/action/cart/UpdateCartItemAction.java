/*
 * Sets a cart item's quantity from the "id" and "quantity" request parameters and answers with
 * JSON at HTTP 200. The quantity is wrapped in an UpdateCartItemModel and sent through the store
 * client, after which the cached cart is flushed. An UpdateCartItemException's message picks a
 * cart.updateItem.error key; other failures use the unknown key.
 */
package com.jalsarex.jahia.action.cart;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.exception.UpdateCartItemException;
import com.jalsarex.jahia.model.UpdateCartItemModel;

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

public class UpdateCartItemAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        JSONObject json = new JSONObject();
        try {
            UpdateCartItemModel model = new UpdateCartItemModel();
            // No range check is made here; whatever getIntParameter yields, zero included, goes to
            // the store as the new quantity.
            model.setQuantity(getIntParameter(parameters, "quantity"));
            CartClient.updateCartItem(getStoreClient(renderContext), getParameter(parameters, "id"), model);
            // The flush follows the update so that cached cart data matches the store; it is
            // skipped if the update throws.
            getStoreDataSource(renderContext).flushCart();

            json.put("success", true);
        } catch (UpdateCartItemException ex) {
            json.put("success", false);
            // For example, an exception message "stock" selects key cart.updateItem.error.stock.
            json.put("msg", getMessage(renderContext, "cart.updateItem.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            // Any other failure is mapped to the generic unknown message.
            json.put("msg", getMessage(renderContext, "cart.updateItem.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }

}
