// Stand-in for the host CMS API: localized messages read from classpath resource bundles.
package org.jahia.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;

public class Messages {

    public static String get(String bundleName, String key, Locale locale) {
        return ResourceBundles.get(bundleName, locale).getString(key);
    }

    public static String getWithArgs(String bundleName, String key, Locale locale, Object... args) {
        String pattern = get(bundleName, key, locale);
        return new MessageFormat(pattern, locale != null ? locale : Locale.ENGLISH).format(args);
    }
}
