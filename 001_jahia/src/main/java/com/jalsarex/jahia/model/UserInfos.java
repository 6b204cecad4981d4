/*
 * Two properties, both null until set; PayActionsTest reads an instance from the session attribute
 * __cf_connecterUserInfos and treats its absence as logged out.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

/**
 * The connected user, as kept in the session.
 */
public class UserInfos implements Serializable {
    private static final long serialVersionUID = 2817440236160734562L;

    private String uuid;
    private String email;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
