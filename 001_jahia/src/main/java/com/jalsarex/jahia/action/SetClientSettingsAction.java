/*
 * Applies the country and currency the visitor picked, then redirects. setSessionWithSettings
 * checks each code against a node of the same name under the store mount point. A code with no
 * matching node is ignored, so a bad value leaves the earlier choice in place. Accepted values are
 * written both to the HTTP session and to CFRequestContext. The redirect goes to the path saved in
 * the "__cf_target_url" session attribute, or to the site home when it is absent.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class SetClientSettingsAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String countryCode = getParameter(parameters, "country");
        String currencyCode = getParameter(parameters, "currency");
        setSessionWithSettings(renderContext, countryCode, currencyCode);
        String targetPath = (String) req.getSession().getAttribute("__cf_target_url");
        // The saved target is used as a relative path, not an absolute URL.
        if (targetPath != null) {
            return ok(targetPath, false);
        } else {
            return ok(renderContext.getSite().getHome());
        }
    }

    public static void setSessionWithSettings(RenderContext renderContext, String countryCode, String currencyCode)
            throws RepositoryException {
        String mountPoint = CFFunctions.getStoreMountPoint(renderContext);
        JCRSessionWrapper jcrSession = renderContext.getSite().getSession();
        // Empty or missing codes skip their block entirely, so either setting can be changed
        // alone.
        if (StringUtils.isNotEmpty(countryCode)) {
            // Codes are used directly as node names under the store mount point's countries and
            // currencies; a code with no node leaves that setting unchanged.
            JCRNodeWrapper country = jcrSession.nodeExists(mountPoint + "/countries/" + countryCode)
                    ? jcrSession.getNode(mountPoint + "/countries/" + countryCode) : null;
            if (country != null) {
                renderContext.getRequest().getSession().setAttribute("__cf_selectedStoreCountry", countryCode);
                CFRequestContext.setCountryCode(countryCode);
                // Shipping info is replaced with the new country only while it has no state; once
                // a state is set, it is left unchanged.
                if (CFRequestContext.getShippingInfo().getState() == null) {
                    CFRequestContext.setShippingInfo(new ShippingInfo(countryCode, null));
                }
            }
        }
        if (StringUtils.isNotEmpty(currencyCode)) {
            JCRNodeWrapper currency = jcrSession.nodeExists(mountPoint + "/currencies/" + currencyCode)
                    ? jcrSession.getNode(mountPoint + "/currencies/" + currencyCode) : null;
            if (currency != null) {
                // The rate is read as a double from the currency node; a currency node without a
                // "rate" property makes getProperty throw before any currency value is stored.
                Double currencyRate = currency.getProperty("rate").getDouble();
                renderContext.getRequest().getSession().setAttribute("__cf_selectStoreCurrencyCode", currencyCode);
                CFRequestContext.setCurrencyCode(currencyCode);
                renderContext.getRequest().getSession().setAttribute("__cf_currency_rate", currencyRate);
                CFRequestContext.setCurrencyRate(currencyRate);
            }
        }
    }

}
