package com.jalsarex.jahia.cookie;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.ObjectUtils;

/**
 * <p>
 * A cookie relayed between the browser and a web server: its name, and the domain it is set for.
 * The domain may be given as the server's base URL, in which case only its host is kept
 * ("http://localhost:8090/" gives "localhost").
 * </p>
 */
public class CookieInfo {

    private final String name;

    private final String domain;

    public CookieInfo(String name, String domain) {
        this.name = name;
        this.domain = toHost(domain);
    }

    private static String toHost(String domain) {
        if (domain != null && domain.contains("://")) {
            try {
                String host = new URI(domain.trim()).getHost();
                if (host != null) {
                    return host;
                }
            } catch (URISyntaxException e) {
                // not a URL: kept as given
            }
        }
        return domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CookieInfo)) {
            return false;
        }
        CookieInfo other = (CookieInfo) obj;
        return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(domain, other.domain);
    }

    @Override
    public int hashCode() {
        return 31 * ObjectUtils.hashCode(name) + ObjectUtils.hashCode(domain);
    }
}
