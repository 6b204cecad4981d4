/*
 * Creates a shipping address for the connected user by copying that user's billing address from
 * the pay mount point in the content repository and sending it to the account service. One try
 * block runs the whole flow: check the user, read the billing address node, fill an AddressModel,
 * call AccountClient, then flush the pay data source's shipping address list. Outcomes return as
 * JSON with HTTP 200, and failures carry a localized message under "msg".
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

public class CreateShippingAddressWithBillingAddressAction extends AbstractCFAction{

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        try{
            UserInfos user = CFRequestContext.getConnectedUserInfos();
            if(user==null){
                // The exception message becomes the key suffix, so this case shows the message for
                // "create.shipping.address.error.unauthorized".
                throw new CreateShippingAddressException("unauthorized");
            }

            String payMp = CFFunctions.getPayMountPoint(renderContext);
            // The billing address lives under <pay mount point>/users/<user uuid>/billingAddress;
            // with mount point /m and uuid u1 the path is /m/users/u1/billingAddress.
            JCRNodeWrapper billingAddressNode = session.getNode(payMp + "/users/" + user.getUuid() + "/billingAddress");
            if(billingAddressNode!=null){
                //initialize address model
                AddressModel address = new AddressModel();
                BillingAddressSubDataSource.initModelWithBillingAddress(address, billingAddressNode);
                
                PayClient client = getPayClient(renderContext);
                AccountClient.createShippingAddress(client, new InitServerUrlGetAddressModel(session, address));
                
                // Reached only when createShippingAddress returned normally, so the list is
                // flushed only after a create that raised no exception.
                getPayDataSource(renderContext).flushShippingAddressList();
            }
            
            // Success is also reported when no billing address node came back and nothing was
            // created.
            reponse.put("success", true);
            
        }catch(CreateShippingAddressException e) {
            reponse.put("success", false);
            reponse.put("msg", getMessage(renderContext, "create.shipping.address.error."+e.getMessage()));
        } catch (Exception e) {
            reponse.put("success", false);
            // Any other exception gives the generic "create.shipping.address.error.unknown"
            // message and is not logged here.
            reponse.put("msg", getMessage(renderContext, "create.shipping.address.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

}
