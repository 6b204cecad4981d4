package com.jalsarex.jahia.util;

/**
 * Base64 encoding of a byte range; with {@link #URL_SAFE}, '-' and '_' replace '+' and '/'
 * (padding is kept).
 */
public class Base64 {

    public static final int URL_SAFE = 16;

    private Base64() {
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder()
                : java.util.Base64.getEncoder();
        byte[] range = new byte[len];
        System.arraycopy(source, off, range, 0, len);
        return encoder.encodeToString(range);
    }
}
