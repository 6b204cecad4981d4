/*
 * Client for the store API. It takes its base URL, store code and optional tracking name from the
 * site's store-settings node. It builds GET, POST, PUT and DELETE URLs under /api/store/ followed
 * by the store code.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.client.url.ServerUrlDelete;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.client.url.ServerUrlPut;

import javax.jcr.RepositoryException;

import org.jahia.services.content.decorator.JCRSiteNode;

public class StoreClient extends CommonWebClient {

    protected String storeCode;

    @Override
    public void init(JCRSiteNode site, String operatingMode) throws RepositoryException {
        super.init(site.getNode("store-settings").getProperty("store:baseUrl").getString(), operatingMode);
        storeCode = site.getNode("store-settings").getProperty("store:storeCode").getString();
        // Unlike store:baseUrl and store:storeCode, the tracking name is optional; without it,
        // trackingName stays null.
        trackingName = extractTrackingName(site);
    }

    private static String extractTrackingName(JCRSiteNode site) throws RepositoryException {
        if (site.getNode("store-settings").hasProperty("store:trackingName")) {
            return site.getNode("store-settings").getProperty("store:trackingName").getString();
        }
        else {
            return null;
        }
    }

    /**
     * The path is appended right after the store code, so it needs its leading slash. With code fr
     * and path "/cart" the result is "/api/store/fr/cart".
     */
    public ServerUrlGet initUrlGet(String path) {
        return new ServerUrlGet("/api/store/" + storeCode + path, paramEncoding);
    }

    public ServerUrlDelete initUrlDelete(String path) {
        return new ServerUrlDelete("/api/store/" + storeCode + path, paramEncoding);
    }

    public ServerUrlPut initUrlPut(String path) {
        return new ServerUrlPut("/api/store/" + storeCode + path, paramEncoding);
    }

    public ServerUrlPost initUrlPost(String path) {
        return new ServerUrlPost("/api/store/" + storeCode + path, paramEncoding);
    }

    public String getStoreCode() {
        return storeCode;
    }
}
