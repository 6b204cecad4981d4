/*
 * Streams the PDF bill of the payment transaction that the requested resource node represents.
 * Only transactions whose status is PAYMENT_CONFIRMED are served; any other status gives
 * BAD_REQUEST. The PDF is fetched through the site's pay client, using the page format from CFUtil
 * and the resource's locale, and is written straight to the response as an attachment. A null PDF
 * from the client gives SERVICE_UNAVAILABLE.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.client.transaction.TransactionClient;
import com.jalsarex.jahia.util.CFUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class DownloadBillAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String pageFormat = CFUtil.getBillPageFormat(renderContext);
        JCRNodeWrapper transaction = resource.getNode();
        // Calling equals on the constant means a missing status (null) falls through to
        // BAD_REQUEST instead of throwing.
        if ("PAYMENT_CONFIRMED".equals(transaction.getPropertyAsString("status"))) {
            String transactionUuid = transaction.getPropertyAsString("transactionUuid");
            // The locale is sent as its toString form, e.g. "en_US".
            byte[] pdf = TransactionClient.download(getPayClient(renderContext), transactionUuid, pageFormat, resource
                    .getLocale()
                    .toString());
            if (pdf != null) {
                HttpServletResponse response = renderContext.getResponse();
                response.setContentType("application/pdf");
                response.setHeader("Content-Disposition",
                        "attachment; filename=" + getMessage(renderContext, "jsp.file.bill.name"));
                IOUtils.write(pdf, response.getOutputStream());
                response.getOutputStream().flush();
                // The body is already written to the response, so OK only ends the action.
                return ActionResult.OK;
            } else {
                return ActionResult.SERVICE_UNAVAILABLE;
            }
        } else {
            return ActionResult.BAD_REQUEST;
        }
    }

}
