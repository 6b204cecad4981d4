/*
 * Provides the shared support that the module's Jahia actions build on. It resolves payment and
 * store clients and data sources per site, builds redirect results and URLs, looks up localized
 * messages, and reads typed request parameters. Both provider factories arrive through setters and
 * must be set before any getter runs, because each getter passes the current site's identifier
 * straight to them. The parameter helpers turn blank or unparsable input into null (0 for ints)
 * and log a warning instead of throwing. Two nested callbacks copy address fields onto a server
 * GET URL, turning the state, substate and country node paths into their "code" values.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.action.user.model.AddressModel;
import com.jalsarex.jahia.action.user.model.AddressWithIdModel;
import com.jalsarex.jahia.client.InitServerUrlGetCallback;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jahia.bin.Action;
import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.utils.i18n.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCFAction extends Action {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractCFAction.class);

    /**
     * Set through its setter; used only by the pay getters, which key it by site identifier.
     */
    protected PayProviderFactory payProviderFactory;

    /**
     * Set through its setter; used by the store getters and directly by subclasses such as
     * LogoutAction.
     */
    protected StoreProviderFactory storeProviderFactory;

    public void setPayProviderFactory(PayProviderFactory payProviderFactory) {
        this.payProviderFactory = payProviderFactory;
    }

    public void setStoreProviderFactory(StoreProviderFactory storeProviderFactory) {
        this.storeProviderFactory = storeProviderFactory;
    }

    /**
     * Each getter uses the identifier of the site being rendered, so two sites get independent
     * clients and data sources.
     */
    public PayDataSource getPayDataSource(RenderContext renderContext) throws RepositoryException {
        return payProviderFactory.getDataSource(renderContext.getSite().getIdentifier());
    }

    public PayClient getPayClient(RenderContext renderContext) throws RepositoryException {
        return payProviderFactory.getClient(renderContext.getSite().getIdentifier());
    }

    public StoreClient getStoreClient(RenderContext renderContext) throws RepositoryException {
        return storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
    }

    public StoreDataSource getStoreDataSource(RenderContext renderContext) throws RepositoryException {
        return getStoreDataSource(renderContext.getSite().getIdentifier());
    }

    /**
     * Takes a bare site identifier so callers without the site's render context can still reach
     * its data source, as ClearAllCacheAction does for sites found by query.
     */
    public StoreDataSource getStoreDataSource(String siteIdentifier) throws RepositoryException {
        return storeProviderFactory.getDataSource(siteIdentifier);
    }

    protected ActionResult ok(JCRNodeWrapper node) {
        // Redirects to the node's raw JCR path as a relative, not absolute, target.
        return ok(node.getPath(), false);
    }

    protected ActionResult ok(String path, boolean absoluteUrl) {
        // Takes only the result code from ActionResult.OK and attaches the given path and
        // absolute-URL flag.
        return new ActionResult(ActionResult.OK.getResultCode(), path, absoluteUrl, null);
    }

    protected ActionResult ok(RenderContext renderContext, Resource resource, JCRNodeWrapper node, String template,
                              String templateType) {
        URLGenerator urlGenerator = renderContext.getURLGenerator();
        // Falls back to a generator built from the context and resource when the render context
        // has none.
        if (urlGenerator == null) {
            urlGenerator = new URLGenerator(renderContext, resource);
        }
        String path = urlGenerator.buildURL(node, template, templateType);
        return ok(path, true);
    }

    public String getMessage(RenderContext renderContext, String key, Object... args) {
        try {
            // A varargs call with no extra arguments passes an empty array, not null, so
            // getDatePattern's call still goes through getWithArgs; this branch runs only when
            // null is passed explicitly.
            if (args == null) {
                return Messages.get("resources." + getResourceName(), key, renderContext.getMainResourceLocale());
            } else {
                return Messages.getWithArgs("resources." + getResourceName(), key,
                        renderContext.getMainResourceLocale(), args);
            }
        } catch (MissingResourceException ex) {
            // A missing key gives a marker instead of an exception, e.g. an absent
            // "jsp.file.bill.name" yields "???jsp.file.bill.name???".
            return "???" + key + "???";
        }
    }

    private String getResourceName() {
        // Combined with the "resources." prefix, the bundle base name is
        // "resources.commerce-factory".
        return "commerce-factory";
    }

    protected String buildURL(HttpServletRequest req, RenderContext renderContext, Resource resource,
                              JCRNodeWrapper node, boolean full) {
        return buildURL(req, renderContext, resource, node, null, full);
    }

    protected String buildURL(HttpServletRequest req, RenderContext renderContext, Resource resource,
                              JCRNodeWrapper node, String params, boolean full) {
        // A null template selects the node's default view, rendered with the "html" type.
        return buildURL(req, renderContext, resource, node, null, "html", params, full);
    }

    protected String buildURL(HttpServletRequest req, RenderContext renderContext, Resource resource,
                              JCRNodeWrapper node, String template, String templateType, String params, boolean full) {
        URLGenerator urlGenerator = renderContext.getURLGenerator();
        if (urlGenerator == null) {
            urlGenerator = new URLGenerator(renderContext, resource);
        }
        String path = urlGenerator.buildURL(node, template, templateType);
        // Params are appended verbatim after a "?" added only when missing, e.g. "/home.html" plus
        // "a=1" gives "/home.html?a=1"; if the path already has a query, the caller's string must
        // bring its own separator.
        if (StringUtils.isNotBlank(params)) {
            if (path.indexOf("?") == -1) {
                path += "?";
            }
            path += params;
        }
        // In full mode the result is absolute, built from the generator's server and context;
        // otherwise it is prefixed with the request's context path.
        if (full) {
            return urlGenerator.getServer() + urlGenerator.getContext() + path;
        } else {
            return req.getContextPath() + path;
        }
    }

    protected String getDatePattern(RenderContext renderContext) {
        // The pattern is read from the message bundle, so it follows the main resource locale.
        return getMessage(renderContext, "jsp.label.date.pattern");
    }

    protected String getDateTimePattern(RenderContext renderContext) {
        // Appends hours and minutes, e.g. a bundle pattern "dd/MM/yyyy" becomes "dd/MM/yyyy
        // HH:mm".
        return getDatePattern(renderContext) + " HH:mm";
    }

    /**
     * A missing, blank or non-numeric value all yield null, e.g. "12a" logs a warning and returns
     * null.
     */
    protected Long getLongParameter(Map<String, List<String>> parameters, String parameterName) {
        String v = getParameter(parameters, parameterName);
        if (StringUtils.isNotBlank(v)) {
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException ex) {
                logger.warn("Invalid value for parameter " + parameterName + ". Long expected but received " + v);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a primitive, so blank, missing and invalid values all give 0, the same as an
     * explicit "0".
     */
    protected int getIntParameter(Map<String, List<String>> parameters, String parameterName) {
        String v = getParameter(parameters, parameterName);
        if (StringUtils.isNotBlank(v)) {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException ex) {
                logger.warn("Invalid value for parameter " + parameterName + ". Long expected but received " + v);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; any other non-blank text gives
     * false, and blank gives null.
     */
    protected Boolean getBooleanParameter(Map<String, List<String>> parameters, String parameterName) {
        String v = getParameter(parameters, parameterName);
        if (StringUtils.isNotBlank(v)) {
            try {
                return Boolean.parseBoolean(v);
            } catch (NumberFormatException ex) {
                logger.warn("Invalid value for parameter " + parameterName + ". Boolean expected but received " + v);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe class; it is lenient by
     * default, so "32/01/2020 10:00" under "dd/MM/yyyy HH:mm" rolls over to 1 February, and it
     * uses the JVM default time zone.
     */
    protected Calendar getCalendarParameter(Map<String, List<String>> parameters, String parameterName, String pattern) {
        String v = getParameter(parameters, parameterName);
        if (StringUtils.isNotBlank(v)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                Date d = sdf.parse(v);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                return c;
            } catch (ParseException ex) {
                logger.warn(
                        "Invalid value for parameter " + parameterName + ". Calendar with format " + pattern
                                + " expected but received " + v);
                return null;
            }
        } else {
            return null;
        }
    }

    protected static String extractNodeCode(JCRSessionWrapper session, String path) throws RepositoryException {
        // Session.getNode throws PathNotFoundException when no node exists at the path, so a bad
        // address reference fails the whole callback.
        return session.getNode(path).getPropertyAsString("code");
    }

    /**
     * Writes an AddressModel's fields as query parameters onto a ServerUrlGet, using the session
     * to resolve location paths.
     */
    protected static class InitServerUrlGetAddressModel implements InitServerUrlGetCallback {

        private JCRSessionWrapper session;

        private AddressModel model;

        public InitServerUrlGetAddressModel(JCRSessionWrapper session, AddressModel model) {
            this.session = session;
            this.model = model;
        }

        @Override
        public void initServerUrlGet(ServerUrlGet url) throws RepositoryException {
            url.addParam("civility", model.getCivility());
            url.addParam("firstname", model.getFirstname());
            url.addParam("lastname", model.getLastname());
            url.addParam("lphone", model.getPhone());
            url.addParam("road", model.getRoad());
            url.addParam("road2", model.getRoad2());
            url.addParam("extra", model.getExtra());
            url.addParam("city", model.getCity());
            url.addParam("zip_code", model.getPostalCode());
            // State and country are always resolved as node paths; substate is resolved only when
            // non-blank, so "admin2" is left off for addresses without one.
            url.addParam("admin1", extractNodeCode(session, model.getState()));
            if (StringUtils.isNotBlank(model.getSubstate())) {
                url.addParam("admin2", extractNodeCode(session, model.getSubstate()));
            }
            url.addParam("country", extractNodeCode(session, model.getCountry()));
        }

    }

    /**
     * Sends the same parameters as its parent plus the address identifier, added after all the
     * address fields.
     */
    protected static class InitServerUrlGetAddressWithIdModel extends InitServerUrlGetAddressModel {

        private String uuid;

        public InitServerUrlGetAddressWithIdModel(JCRSessionWrapper session, AddressWithIdModel model) {
            super(session, model);
            this.uuid = model.getUuid();
        }

        @Override
        public void initServerUrlGet(ServerUrlGet url) throws RepositoryException {
            super.initServerUrlGet(url);
            url.addParam("address_id", uuid);
        }

    }

}
