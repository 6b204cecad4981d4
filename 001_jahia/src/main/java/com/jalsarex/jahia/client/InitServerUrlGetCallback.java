/*
 * Callback letting a caller configure a GET server URL; may throw RepositoryException.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import javax.jcr.RepositoryException;

public interface InitServerUrlGetCallback {
    public void initServerUrlGet(ServerUrlGet serverUrl) throws RepositoryException;
}
