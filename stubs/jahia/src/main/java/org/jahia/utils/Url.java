// Stand-in for the host CMS API: URL parameter encoding helpers (UTF-8).
package org.jahia.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Url {

    public static String encodeUrlParam(String param) {
        try {
            return param != null ? URLEncoder.encode(param, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeUrlParam(String param) {
        try {
            return param != null ? URLDecoder.decode(param, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
