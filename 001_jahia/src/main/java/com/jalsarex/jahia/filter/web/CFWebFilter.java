/*
 * Servlet filter that, around each request, copies commerce state from the HTTP session into
 * CFRequestContext, runs the rest of the chain, then copies the possibly changed values back into
 * the session. A cookie manager is set up for the request from the configured cookie list before
 * any context value is loaded. The request context and the cookie manager are then disposed in the
 * finally block.
 */
package com.jalsarex.jahia.filter.web;

import com.jalsarex.jahia.cookie.CookieInfo;
import com.jalsarex.jahia.cookie.CookiesManager;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.CFUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jahia.bin.filters.AbstractServletFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFWebFilter extends AbstractServletFilter {

    private static final Logger logger = LoggerFactory.getLogger(CFWebFilter.class);
    /**
     * Shared by all requests; the same list is passed to CookiesManager on each call to doFilter,
     * so changes apply to requests that start afterwards.
     */
    private List<CookieInfo> cookiesInfo = new ArrayList<>();

    /**
     * Registers a cookie once: an entry already in the list with an equal name and domain, as
     * CookieInfo equality decides, is not added again.
     */
    public void addCookieInfo(String name, String domain) {
        CookieInfo cookieInfo = new CookieInfo(name, domain);
        if (cookieInfo != null && !cookiesInfo.contains(cookieInfo))
            cookiesInfo.add(cookieInfo);
    }

    /**
     * Does nothing when either argument is null; otherwise removes the first entry equal to the
     * given name and domain.
     */
    public void removeCookieInfo(String name, String domain) {
        if (name != null && domain != null) {
            CookieInfo cookieInfo = new CookieInfo(name, domain);
            cookiesInfo.remove(cookieInfo);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession() creates a session when none exists, so session is never null here.
        HttpSession session = request.getSession();
        CookiesManager.initNewCookiesManager(cookiesInfo, request, response);
        try {
            // On a ClassCastException the setter is skipped and only a warning is logged, so the
            // request still goes through the chain.
            CFRequestContext.setTransactionInfos((TransactionInfos)session.getAttribute("__cf_transaction_infos"));
        } catch(ClassCastException ex) {
            logger.warn("Transaction infos is lost : " + ex.getMessage());
        }
        try {
            CFRequestContext.setConnectedUserInfos((UserInfos)session.getAttribute("__cf_connecterUserInfos"));
        } catch(ClassCastException ex) {
            logger.warn("UserInfos is lost : " + ex.getMessage());
        }
        CFRequestContext.setCartValidateUuid((String)session.getAttribute("__cf_cart.validate.uuid"));
        CFRequestContext.setCurrencyCode((String)session.getAttribute("__cf_selectStoreCurrencyCode"));
        CFRequestContext.setCurrencyRate((Double)session.getAttribute("__cf_currency_rate"));
        CFRequestContext.setCountryCode((String) session.getAttribute("__cf_selectedStoreCountry"));
        // Shipping info is read through CFUtil but is written back directly under
        // __cf_shipping_info after the chain.
        CFRequestContext.setShippingInfo(CFUtil.getShippingInfo(session));
        try {
            filterChain.doFilter(servletRequest, servletResponse);
            // Requests without a valid requested session id are not written back to the session
            if (request.getRequestedSessionId() != null && request.isRequestedSessionIdValid()) {
                // For example, the first request of a visit carries no session id, so context
                // changes made during it are not stored.
                setIntoSession(session, "__cf_cart.validate.uuid", CFRequestContext.getCartValidateUuid());
                setIntoSession(session, "__cf_selectStoreCurrencyCode", CFRequestContext.getCurrencyCode());
                setIntoSession(session, "__cf_currency_rate", CFRequestContext.getCurrencyRate());
                setIntoSession(session, "__cf_selectedStoreCountry", CFRequestContext.getCountryCode());
                setIntoSession(session, "__cf_shipping_info", CFRequestContext.getShippingInfo());
                setIntoSession(session, "__cf_transaction_infos", CFRequestContext.getTransactionInfos());
                setIntoSession(session, "__cf_connecterUserInfos", CFRequestContext.getConnectedUserInfos());
            }
        } finally {
            // Released after every request, also when the chain throws, whether or not the session
            // was written back.
            CFRequestContext.dispose();
            CookiesManager.dispose(request);
        }
    }

    /**
     * A null value removes the attribute instead of storing null, so a value cleared in the
     * context during the request is also cleared from the session.
     */
    private void setIntoSession(HttpSession session, String property, Object value) {
        if (value != null) {
            session.setAttribute(property, value);
        } else {
            session.removeAttribute(property);
        }
    }

    @Override
    public void destroy() {

    }
}
