// Stand-in for the host CMS API: loads resource bundles from the classpath by name or by module.
package org.jahia.utils.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jahia.data.templates.JahiaTemplatesPackage;

public class ResourceBundles {

    private static final ResourceBundle EMPTY = new ResourceBundle() {
        protected Object handleGetObject(String key) {
            return null;
        }

        public Enumeration<String> getKeys() {
            return Collections.<String>emptyEnumeration();
        }
    };

    public static ResourceBundle get(String bundleName, Locale locale) {
        Locale l = locale != null ? locale : Locale.ENGLISH;
        ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        if (tccl != null) {
            try {
                return ResourceBundle.getBundle(bundleName, l, tccl, control);
            } catch (MissingResourceException e) {
                // try the stand-in's own class loader below
            }
        }
        return ResourceBundle.getBundle(bundleName, l, ResourceBundles.class.getClassLoader(), control);
    }

    public static ResourceBundle get(JahiaTemplatesPackage templatesPackage, Locale locale) {
        if (templatesPackage == null) {
            return EMPTY;
        }
        try {
            return get("resources." + templatesPackage.getId(), locale);
        } catch (MissingResourceException e) {
            return EMPTY;
        }
    }
}
