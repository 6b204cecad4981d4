/*
 * A commerce event that also carries a JSON object of user information. Its constructor takes the
 * request last and passes the shared fields up to CommerceEvent.
 */
package com.jalsarex.jahia.event;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommerceLoginEvent extends CommerceEvent{

    private JSONObject userInfo;
    public CommerceLoginEvent(Object source, String site, JSONObject userInfo, String payPath, String storePath, HttpServletRequest request) {
        super(source, site, request, payPath, storePath);
        this.userInfo = userInfo;
    }
    public JSONObject getUserInfo() {
        return userInfo;
    }

}
