/*
 * Client for the payment API. It reads the base URL, merchant id, secret key, session cookie name
 * and sender details from the site's pay-settings node, and builds request URLs under /api/pay.
 * Its invoke adds one rule on top of the base call: a 401 answer whose JSON type is
 * AccountDoesNotExistException clears the connected user for the request.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.client.url.ServerUrl;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.cookie.CookiesManager;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFRequestContext;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.json.JSONException;

public class PayClient extends CommonWebClient {

    protected String merchantId;
    protected String secretKey;

    private String fromEmail;
    private String fromName;

    @Override
    public void init(JCRSiteNode site, String operatingMode) throws RepositoryException {
        // Every property is read with getProperty, so a missing pay-settings node or property
        // makes init throw a RepositoryException.
        super.init(site.getNode("pay-settings").getProperty("pay:baseUrl").getString(), operatingMode);
        merchantId = site.getNode("pay-settings").getProperty("pay:merchantId").getString();
        secretKey = site.getNode("pay-settings").getProperty("pay:secretKey").getString();
        // The payment session cookie name also serves as the tracking name.
        trackingName = site.getNode("pay-settings").getProperty("pay:cookieSessionName").getString();
        fromEmail = site.getNode("pay-settings").getProperty("fromEmail").getString();
        fromName = site.getNode("pay-settings").getProperty("fromName").getString();
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getTransactionSubmitUrl() {

        // The session id comes from the client cookie named by trackingName. An id of abc gives
        // baseUrl + "/api/pay/transaction/submit/abc"; a blank id leaves out the id segment.
        String sessionId = CookiesManager.getValue(trackingName);

        if (StringUtils.isNotBlank(sessionId)) {
            return baseUrl + "/api/pay/transaction/submit/" + sessionId;
        }
        else {
            return baseUrl + "/api/pay/transaction/submit";
        }
    }

    /**
     * The path is appended as is, so "/card" becomes "/api/pay/card".
     */
    public ServerUrlGet initUrlGet(String path) {
        return new ServerUrlGet("/api/pay" + path, paramEncoding);
    }

    public ServerUrlPost initUrlPost(String path) {
        return new ServerUrlPost("/api/pay" + path, paramEncoding);
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void disconnectUser() {
        CFRequestContext.setConnectedUserInfos(null);
    }

    @Override
    public ServerResult invoke(ServerUrl serverUrl){

        ServerResult result = super.invoke(serverUrl);
        // Only a 401 is inspected, and JSON parse errors are ignored. The result itself is
        // returned unchanged.
        if(result.getStatusCode() == ServerResult.SC_UNAUTHORIZED) {
            try {
                JsonSource err = result.getResultAsObject();
                String type = err.get("type").getString();
                if ("AccountDoesNotExistException".equals(type)) {
                    disconnectUser();
                }
            } catch (JSONException e) {
                //Do nothing
            }
        }
        return result;
    }
}
