package com.jalsarex.jahia.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CookieInfoTest {

    @Test
    public void domainIsTheHostOfTheBaseUrl() {
        assertEquals("localhost", new CookieInfo("tracking", "http://localhost:8090").getDomain());
        assertEquals("shop.example", new CookieInfo("tracking", "https://shop.example/base/").getDomain());
        assertEquals("shop.example", new CookieInfo("tracking", "shop.example").getDomain());
    }

    @Test
    public void equalOnNameAndDomainAndNullNameTolerated() {
        assertEquals(new CookieInfo(null, "http://localhost:8090"), new CookieInfo(null, "http://localhost:8090/"));
        assertEquals(new CookieInfo("a", "http://localhost:8090").hashCode(), new CookieInfo("a", "localhost").hashCode());
        assertFalse(new CookieInfo("a", "http://localhost:8090").equals(new CookieInfo("b", "http://localhost:8090")));
    }
}
