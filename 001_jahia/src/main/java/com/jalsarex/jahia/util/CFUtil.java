/*
 * Static helpers for the store module. One builds shipping details in the HTTP session from the
 * selected store country. Several read store settings from a named child node of a JCR site and
 * fall back to a default or null. Two parse and format Calendar values with SimpleDateFormat
 * patterns. The store code, settings page, compare page and bill format lookups all go through
 * getSettingsStringProperty or getSettingsNodeProperty, which both use getProperty.
 */
package com.jalsarex.jahia.util;

import com.jalsarex.jahia.model.ShippingInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRPropertyWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFUtil {
    protected final static Logger logger = LoggerFactory.getLogger(CFUtil.class);

    /**
     * Return the shipping informations stored in the session, creating them from the selected store country if absent
     */
    public static ShippingInfo getShippingInfo(HttpSession session) {
        ShippingInfo shippingInfo = null;
        try{
            // If the session attribute holds some other type, the ClassCastException is only
            // logged. shippingInfo stays null, so a fresh one replaces it below.
            shippingInfo = (ShippingInfo) session.getAttribute("__cf_shipping_info");
        } catch(ClassCastException ex){
            logger.warn("Shipping infos is lost : " + ex.getMessage());
        }
        if (shippingInfo == null) {
            // Built from the session's selected store country, which may be null, with the second
            // field left null. It is stored back so later calls reuse the same object.
            shippingInfo = new ShippingInfo(
                    (String)session.getAttribute("__cf_selectedStoreCountry"),
                    null
            );
            session.setAttribute("__cf_shipping_info", shippingInfo);
        }
        return shippingInfo;
    }

    public static String getStoreCode(JCRSiteNode site){
        // Null default: a missing or empty store code yields null.
        return getSettingsStringProperty(site, "store:storeCode", null, "store-settings");
    }

    public static JCRNodeWrapper getSettingsPage(JCRSiteNode site){
        return getSettingsNodeProperty(site,"store:settingsPage", "store-settings");
    }

    public static JCRNodeWrapper getComparePage(JCRSiteNode site){
        return getSettingsNodeProperty(site,"store:comparePage", "store-settings");
    }

    public static Calendar parseCalendar(String valeur, String pattern, boolean keepAsUTC) throws ParseException {
        String patternToUse = pattern;
        String valeurToUse = valeur;
        // Only for patterns ending in Z. When keepAsUTC is false, a literal "Z" in the value
        // becomes "+0000" so the zone letter parses it as UTC. For example, "10:00Z" with "HH:mmZ"
        // becomes "10:00+0000". When keepAsUTC is true, Z in the pattern is quoted, so the value's
        // Z is matched literally and the time is read in the JVM default zone. Both replace calls
        // act on every Z, not just the last one.
        if (pattern.endsWith("Z")) {
            if (!keepAsUTC) {
                valeurToUse = valeur.replace("Z", "+0000");
            } else {
                patternToUse = pattern.replace("Z", "'Z'");
            }
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(patternToUse);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(dateFormat.parse(valeurToUse));
        return c;
    }

    private static String twoDigit(int v){
        // Pads the absolute value to two digits and drops any sign: -5 gives "05", 7 gives "07",
        // 123 gives "123".
        return (Math.abs(v)<10?"0":"")+String.valueOf(Math.abs(v));
    }

    public static String formatCalendar(Calendar valeur, String pattern) {
        if (valeur==null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(valeur.getTime());
    }

    public static String getBillPageFormat(RenderContext renderContext){
        // Defaults to "A4" when the pay-settings property is missing or empty.
        return getSettingsStringProperty(renderContext.getSite(), "pay:billPageFormat", "A4", "pay-settings");
    }

    public static String getSettingsStringProperty(JCRSiteNode site, String property, String defaultValue,String setting){
        String v = null;
        try {
            // A missing settings child node makes site.getNode throw a RepositoryException
            // subtype. That is logged as an error, and the default is returned.
            JCRPropertyWrapper p = getProperty(site.getNode(setting), property);
            if (p!=null){
                v = p.getString();
            }
        } catch (RepositoryException ex) {
            logger.error("Unable to retrieve "+property, ex);
        }
        // Empty strings are treated like missing values, so an empty setting also falls back to
        // defaultValue.
        if (StringUtils.isEmpty(v)){
            v = defaultValue;
        }
        return v;
    }

    public static JCRNodeWrapper getSettingsNodeProperty(JCRSiteNode site, String property,String setting){
        try {
            JCRPropertyWrapper p = getProperty(site.getNode(setting), property);
            if (p == null) return null;
            // p.getNode follows a reference property to the node it points at.
            return (JCRNodeWrapper) p.getNode();
        } catch (PathNotFoundException ex) {
            // A missing settings node or target is expected, so it is logged at debug level only.
            // Other repository errors are logged as errors. Both return null.
            logger.debug("Not found "+property, ex);
            return null;
        } catch (RepositoryException ex) {
            logger.error("Unable to retrieve "+property, ex);
            return null;
        }
    }

    public static JCRPropertyWrapper getProperty(JCRNodeWrapper node, String property) throws RepositoryException {
        // Checks for the property first so an absent one yields null rather than a
        // PathNotFoundException.
        if (node.hasProperty(property)){
            return node.getProperty(property);
        }
        return null;
    }
}
