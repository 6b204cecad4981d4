/*
 * Applies a coupon code from the request to the store cart and answers with a JSON success flag,
 * plus a localized message on failure. Every outcome returns HTTP 200, so callers must read the
 * result from the JSON body rather than from the status.
 */
package com.jalsarex.jahia.action.cart;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.exception.AddCouponException;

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

public class AddCouponAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        JSONObject json = new JSONObject();
        try {

            // The coupon code comes from the "codeCoupon" request parameter.
            String code = getParameter(parameters, "codeCoupon");

             CartClient.addCoupon(getStoreClient(renderContext), code);

            // Reached only when addCoupon did not throw; flushing the cached cart makes later
            // reads reflect the applied coupon.
            getStoreDataSource(renderContext).flushCart();

            json.put("success", true);
        } catch (AddCouponException ex) {
            json.put("success", false);
            // The exception message becomes the key suffix; for example, a message "expired" gives
            // key cart.addCoupon.error.expired.
            json.put("msg", getMessage(renderContext, "cart.addCoupon.error." + ex.getMessage()));
        } catch (Exception ex) {
            // Any other failure is logged and mapped to the generic unknown message.
            logger.error(ex.getMessage(), ex);
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "cart.addCoupon.error.unknown") );
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
