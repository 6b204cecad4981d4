/*
 * Deletes one shipping address of the connected user. The address to delete is the node of the
 * requested resource, and that node's name goes to AccountClient as the address identifier. After
 * the remote delete, the pay data source's shipping address list is flushed. Results return as
 * JSON with HTTP 200, a success flag and, on failure, a localized "msg".
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.DeleteShippingAddressException;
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

public class DeleteShippingAddressAction extends AbstractCFAction{

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        try{
            UserInfos user = CFRequestContext.getConnectedUserInfos();
            if(user==null){
                // The missing-user case and the missing-node case both use "onDelete", which gives
                // the key "delete.shipping.address.error.onDelete".
                throw new DeleteShippingAddressException("onDelete");
            }

            //*** get address node
            JCRNodeWrapper addressNode = resource.getNode();
            if(addressNode==null){
                throw new DeleteShippingAddressException("onDelete");
            }

            PayClient client = getPayClient(renderContext);
            // The node name, not its path or identifier, identifies the address on the account
            // side.
            AccountClient.deleteShippingAddress(client, addressNode.getName());
            
            // Flushed only after deleteShippingAddress returned without an exception.
            getPayDataSource(renderContext).flushShippingAddressList();
            
            reponse.put("success", true);
            
        }catch(DeleteShippingAddressException e) {
            reponse.put("success", false);
            reponse.put("msg", getMessage(renderContext, "delete.shipping.address.error."+e.getMessage()));
        } catch (Exception e) {
            reponse.put("success", false);
            // Any other failure falls back to "delete.shipping.address.error.unknown" and is not
            // logged here.
            reponse.put("msg", getMessage(renderContext, "delete.shipping.address.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

}
