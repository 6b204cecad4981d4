/*
 * Removes a coupon, identified by the "id" request parameter, from the store cart and returns a
 * JSON result with HTTP 200. Success flushes the cached cart. A RemoveCouponException chooses its
 * message key suffix from its own message, and any other failure falls back to the unknown key.
 */
package com.jalsarex.jahia.action.cart;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.exception.RemoveCouponException;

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

public class RemoveCouponAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        JSONObject json = new JSONObject();
        try {
            resource.getNode();
            // The coupon id string is passed to the store client unchanged.
            CartClient.removeCoupon(getStoreClient(renderContext), getParameter(parameters, "id"));

            // Reached only if removeCoupon did not throw, so a failed removal leaves the cache
            // untouched.
            getStoreDataSource(renderContext).flushCart();

            json.put("success", true);
        } catch (RemoveCouponException ex) {
            json.put("success", false);
            // For example, an exception message "invalid" selects key
            // cart.removeCoupon.error.invalid.
            json.put("msg", getMessage(renderContext, "cart.removeCoupon.error." + ex.getMessage()) );
        } catch (Exception ex) {
            json.put("success", false);
            // Any other exception ends here and uses the generic unknown message.
            json.put("msg", getMessage(renderContext, "cart.removeCoupon.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
