/*
 * Copies the connected user's stored billing address into a new shipping address. It reads the
 * billing address node from the pay mount point, fills an AddressModel from it through
 * BillingAddressSubDataSource and sends it as CreateShippingAddressAction does, then flushes the
 * shipping address list. No bean validation is run on the copied model. The response is JSON with
 * HTTP 200, and "msg" holds a plain string, not a per-field object.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.AddressModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.CreateShippingAddressException;
import com.jalsarex.jahia.datasource.pay.BillingAddressSubDataSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFFunctions;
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

public class CreateShippingAddressFromBillingAddressAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();

        try {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            // No connected user raises the "unauthorized" key, which the catch below turns into
            // the text for "create.shipping.address.error.unauthorized".
            if (userInfos == null) {
                throw new CreateShippingAddressException("unauthorized");
            }

            // The path is built from the pay mount point and the user uuid: mount "/pay" and uuid
            // "u1" give "/pay/users/u1/billingAddress". A path that does not exist makes getNode
            // throw, which lands in the generic catch.
            JCRNodeWrapper billingAddress = session.getNode(CFFunctions.getPayMountPoint(renderContext) + "/users/" + userInfos.getUuid() + "/billingAddress");

            if (billingAddress != null) {
                AddressModel model = new AddressModel();

                BillingAddressSubDataSource.initModelWithBillingAddress(model, billingAddress);

                PayClient client = getPayClient(renderContext);

                // Uses the same address request builder as the form-based action, so both paths
                // send identical fields for the same model values.
                AccountClient.createShippingAddress(client, new InitServerUrlGetAddressModel(session, model));

                // flush shipping addresses list
                getPayDataSource(renderContext).flushShippingAddressList();
            }

            json.put("success", true);
        } catch (CreateShippingAddressException ex) {
            json.put("success", false);
            // Here "msg" is a single string, whereas the sibling action puts an object keyed
            // "global", so clients of the two actions must read it differently.
            json.put("msg", getMessage(renderContext, "create.shipping.address.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "create.shipping.address.error.unknown"));
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
