/*
 * Varies cached fragments by connected user, at one of two levels chosen from the component's
 * properties. cache.perStoreUser keys on the user's uuid; otherwise cache.connectedStoreUser only
 * separates connected users from guests. getValue picks a marker, and replacePlaceholders resolves
 * it from the request's connected user infos.
 */
package com.jalsarex.jahia.cache;

import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.Properties;

import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;

public class UserCacheKeyPartGenerator implements CacheKeyPartGenerator {

    private static final String USER = "pay.jahia.cache.user";
    private static final String GUEST_OR_CONNECTED = "pay.jahia.cache.guestOrConnected";

    @Override
    public String getKey() {
        return "__cf_connecterUserInfos";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        // perStoreUser wins when both properties are "true", because it is checked first.
        if("true".equals(properties.get("cache.perStoreUser"))){
            return USER;
        }
        else if ("true".equals(properties.get("cache.connectedStoreUser"))){
            return GUEST_OR_CONNECTED;
        }
        else{
            return "";
        }
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        if(USER.equals(keyPart)) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos != null) {
                return userInfos.getUuid();
            }
        }
        else if(GUEST_OR_CONNECTED.equals(keyPart)) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos != null) {
                return "connected";
            }
        }
        // Guests, and markers this class did not emit, get an empty part, so all guests share one
        // entry.
        return "";
    }
}
