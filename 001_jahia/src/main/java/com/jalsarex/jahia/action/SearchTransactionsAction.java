/*
 * Gathers transaction search criteria from the request into a SearchQueryParser, stores it in the
 * HTTP session, and redirects to the page referenced by the current node's resultPage property.
 * Start and end dates are parsed with the locale's date pattern plus " HH:mm". Any missing or
 * unparsable criterion is stored as null and not rejected.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.query.SearchQueryParser;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class SearchTransactionsAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String dateTimePattern = getDateTimePattern(renderContext);
        SearchQueryParser params = new SearchQueryParser();
        params.setTransactionUuid(getParameter(parameters, "transactionUuid"));
        params.setAmount(getLongParameter(parameters, "amount"));
        params.setStartDate(getCalendarParameter(parameters, "startDate", dateTimePattern));
        params.setEndDate(getCalendarParameter(parameters, "endDate", dateTimePattern));
        params.setTransactionStatus(getParameter(parameters, "status"));
        // The criteria reach the result page only through this session attribute, because the
        // redirect path carries no query string.
        req.getSession().setAttribute("__cf_searchTransactionsParams", params);

        JCRNodeWrapper currentNode = resource.getNode();
        // getProperty throws if the current node has no resultPage property, so the action fails
        // and does not redirect.
        JCRNodeWrapper resultPage = (JCRNodeWrapper) currentNode.getProperty("resultPage").getNode();
        return new ActionResult(ActionResult.OK.getResultCode(), resultPage.getPath(), false, null);
    }

}
