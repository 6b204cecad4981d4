// Stand-in for the host CMS API: language code ("en", "en_US", "en-US") to Locale.
package org.jahia.utils;

import java.util.Locale;

public class LanguageCodeConverters {

    public static Locale languageCodeToLocale(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return null;
        }
        String[] parts = languageCode.split("[_-]", 3);
        return parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }
}
