/*
 * Marks one of the connected user's shipping addresses as the selected one at the account service.
 * The address is the node of the requested resource, and its name is sent as the identifier.
 * Afterwards the pay data source's shipping address list is flushed. The result returns as JSON
 * with HTTP 200.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.SelectShippingAddressException;
import com.jalsarex.jahia.model.UserInfos;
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

public class SelectShippingAddressAction extends AbstractCFAction{

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        try{
            UserInfos user = CFRequestContext.getConnectedUserInfos();
            if(user==null){
                // A missing user or node uses the "unknown" suffix, so the client sees the same
                // "pay_shippingAddress.select.error.unknown" message as for unexpected failures;
                // only the unexpected failures are logged.
                throw new SelectShippingAddressException("unknown");
            }

            //*** get address node
            JCRNodeWrapper addressNode = resource.getNode();
            if(addressNode==null){
                throw new SelectShippingAddressException("unknown");
            }

            PayClient client = getPayClient(renderContext);
            // The node name serves as the address identifier on the account side.
            AccountClient.selectShippingAddress(client, addressNode.getName());
            
            // Runs only after selectShippingAddress returned without an exception, so a failed
            // selection does not flush the list.
            getPayDataSource(renderContext).flushShippingAddressList();
            
            reponse.put("success", true);
            
        }catch(SelectShippingAddressException e) {
            reponse.put("success", false);
            reponse.put("msg", getMessage(renderContext, "pay_shippingAddress.select.error."+e.getMessage()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            reponse.put("success", false);
            reponse.put("msg", getMessage(renderContext, "pay_shippingAddress.select.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }
}
