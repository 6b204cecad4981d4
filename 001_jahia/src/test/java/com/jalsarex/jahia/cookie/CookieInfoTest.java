/*
 * Checks that CookieInfo takes its cookie domain from the host of the base URL, whether given with
 * scheme and port or as a bare host.
 */
package com.jalsarex.jahia.cookie;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CookieInfoTest {

    @Test
    public void domainIsTheHostOfTheBaseUrl() {
        assertEquals("localhost", new CookieInfo("tracking", "http://localhost:8090").getDomain());
        assertEquals("shop.example", new CookieInfo("tracking", "shop.example").getDomain());
    }
}
