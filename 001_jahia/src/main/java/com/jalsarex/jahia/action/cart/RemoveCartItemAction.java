/*
 * Removes one item, named by the "id" request parameter, from the store cart and replies with a
 * JSON success flag. A RemoveCartItemException's message picks a specific cart.removeItem.error
 * key, and any other failure maps to the unknown key. The reply is HTTP 200 in every case.
 */
package com.jalsarex.jahia.action.cart;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.exception.RemoveCartItemException;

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

public class RemoveCartItemAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext,
            Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {

        JSONObject json = new JSONObject();
        try {
            // The id string is handed to the store client unchanged.
            CartClient.removeCartItem(getStoreClient(renderContext), getParameter(parameters, "id"));

            // Runs only after a removal that did not throw, so a failed removal leaves the cached
            // cart as it was.
            getStoreDataSource(renderContext).flushCart();

            json.put("success", true);
        } catch (RemoveCartItemException ex) {
            json.put("success", false);
            // The exception message is the key suffix, for example "notFound" gives
            // cart.removeItem.error.notFound.
            json.put("msg", getMessage(renderContext, "cart.removeItem.error." + ex.getMessage()));
        } catch (Exception ex) {
            // Any other exception yields only the generic unknown message.
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "cart.removeItem.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
