/*
 * Callback letting a caller configure a POST server URL; may throw RepositoryException.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.client.url.ServerUrlPost;

import javax.jcr.RepositoryException;

public interface InitServerUrlPostCallback {
    void initServerUrlPost(ServerUrlPost serverUrl) throws RepositoryException;
}
