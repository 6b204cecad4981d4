/*
 * Submits a return request for several items of one transaction to the backoffice and then
 * redirects. The form posts a "count" and, for each index from 0 to count-1, an item id, a
 * quantity and a motivation under suffixed field names. Each item is sent in its own call, in
 * order, through the store client.
 */
package com.jalsarex.jahia.action.transaction;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.backoffice.BackofficeClient;
import com.jalsarex.jahia.client.backoffice.model.SubmitReturnItemsModel;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class SubmitReturnItemsAction extends AbstractCFAction {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        String transactionUUID = getParameter(parameters, "transactionUUID");
        // Sets how many indexed field groups are read: count 2 reads toBeReturnedId0,
        // toBeReturnedId1 and the matching quantity and motivation fields, and zero submits
        // nothing.
        int count = getIntParameter(parameters, "count");

        StoreClient client = getStoreClient(renderContext);

        for(int i = 0; i < count; i++) {
            String returnItemId = getParameter(parameters, "toBeReturnedId" + i);
            long quantity = getLongParameter(parameters, "toBeReturnedQuantity" + i);
            String motivation = getParameter(parameters, "toBeReturnedMotivation" + i);

            SubmitReturnItemsModel model = new SubmitReturnItemsModel(quantity, motivation);

            // One remote call per item with nothing rolled back: if a call throws, the items
            // before it stay submitted and the redirect is not reached.
            BackofficeClient.submitReturnItems(client, transactionUUID, returnItemId, model);
        }

        // The redirect target is taken straight from the "redirect" request parameter.
        return new ActionResult(ActionResult.OK.getResultCode(), getParameter(parameters, "redirect"));
    }
}
