/*
 * Describes one translatable property: the JCR property to write, plus where to read its value in
 * JSON, first along a language-specific key path and then along a default path.
 */
package com.jalsarex.jahia.datasource;

import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class I18n<D extends AbstractExternalDataSource> {
    private String jcrProperty;
    private String[] defaultJsonProperty;
    private String[] langJsonProperty;

    public I18n(String jcrProperty) {
        this(jcrProperty, jcrProperty);
    }

    public I18n(String jcrProperty, String jsonProperty) {
        // For jcrProperty title the language path is {lang} then title, so language fr reads fr
        // then title, falling back to a top-level title.
        this(jcrProperty, new String[]{jsonProperty}, new String[]{"{lang}", jsonProperty});
    }

    public I18n(String jcrProperty, String[] defaultJsonProperty, String[] langJsonProperty) {
        this.jcrProperty = jcrProperty;
        this.defaultJsonProperty = defaultJsonProperty;
        this.langJsonProperty = langJsonProperty;
    }

    public String getJcrProperty() {
        return jcrProperty;
    }



    public String getValue(D ds, JsonSource jsonSource, String lang) throws JSONException {
        // A null language path goes straight to the default; the {lang} token is replaced by the
        // requested language, every other key is followed as given.
        if (langJsonProperty != null) {
            JsonSource json = jsonSource;
            for (String key : langJsonProperty) {
                if ("{lang}".equals(key)) {
                    json = json.get(lang);
                } else {
                    json = json.get(key);
                }
            }
            final String result = json.getString();
            if (result != null) {
                return result;
            }
        }
        return jsonSource.get(defaultJsonProperty).getString();
    }
}
