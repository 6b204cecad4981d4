package com.jalsarex.jahia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.jahia.modules.external.ExternalData;

/**
 * Serializable holder of the data needed to build an ExternalData.
 */
public class ExternalDataProperties implements Serializable {
    /**
     * Changing this value prevents deserializing instances written with the current one.
     */
    private static final long serialVersionUID = -1222806784793985233L;

    private String mountPoint;
    private String type;
    private String path;
    private Map<String, String[]> properties;
    private Map<String, Map<String, String[]>> i18nProperties;
    private List<String> mixin;

    public ExternalDataProperties(String mountPoint, String type, String path) {
        this.mountPoint = mountPoint;
        this.type = type;
        this.path = path;
        properties = new HashMap<String, String[]>();
        i18nProperties = new HashMap<String, Map<String, String[]>>();
        mixin = new ArrayList<String>();
    }

    /**
     * Only the outer collections are new. Per-language maps and value arrays are taken by
     * reference.
     */
    public ExternalDataProperties(String mountPoint, ExternalData externalData) {
        this(mountPoint, externalData.getType(), externalData.getPath());
        if (externalData.getProperties() != null) {
            properties.putAll(externalData.getProperties());
        }
        if (externalData.getI18nProperties()!=null) i18nProperties.putAll(externalData.getI18nProperties());
        if (externalData.getMixin()!=null) mixin.addAll(externalData.getMixin());
    }

    public String getType() {
        return type;
    }

    /**
     * Return external object identifier, which is its full path.
     *
     * @return external object identifier
     */
    public String getIdentifier() {
        // The identifier is the path, so reference values written by addRefProperty are paths.
        return getFullPath();
    }

    /**
     * Return external object full path, which is the path itself.
     *
     * @return external object full path
     */
    public String getFullPath() {
        return getPath();
    }

    /**
     * Return external object relative path.
     *
     * @return external object relative path
     */
    public String getPath() {
        return path;
    }

    public void setProperty(String property, String value){
        // A null or empty string is ignored and any earlier value is kept. The numeric and boolean
        // overloads always overwrite.
        if (StringUtils.isNotEmpty(value)) properties.put(property, new String[]{value});
    }

    public void setProperty(String property, long value){
        properties.put(property, new String[]{String.valueOf(value)});
    }

    public void setProperty(String property, double value){
        properties.put(property, new String[]{String.valueOf(value)});
    }

    public void setProperty(String property, boolean value){
        properties.put(property, new String[]{String.valueOf(value)});
    }

    public void setProperty(String property, Calendar value){
        if (value!=null) {
            properties.put(property, new String[]{ISO8601.format(value)});
        }
    }

    public void setProperty(String property, List<String> values){
        if (values!=null) {
            // An empty list is stored as an empty array, while null is ignored.
            properties.put(property, values.toArray(new String[values.size()]));
        }
    }

    /**
     * Add a mixin type to the node
     *
     * @param value the name of the mixin type to add
     */
    public void addMixin(String value){
        mixin.add(value);
    }

    /**
     * Add a value to a reference property
     * The identifier of the referenced ExternalDataProperties is appended to the existing values.
     *
     * @param property the name of the property
     * @param externalData the ExternalDataProperties to add as value
     */
    public void addRefProperty(String property, ExternalDataProperties externalData){
        if (externalData!=null) {
            // Each call grows the array by one, for example ["a"] becomes ["a", "b"]. Duplicates
            // are not checked, so call containsValueForProperty first if needed.
            String[] identifierTab = properties.get(property);
            if (identifierTab == null) {
                identifierTab = new String[1];
            } else {
                identifierTab = Arrays.copyOf(identifierTab, identifierTab.length + 1);
            }
            identifierTab[identifierTab.length - 1] = externalData.getIdentifier();
            properties.put(property, identifierTab);
        }
    }

    /**
     * Set the value of an i18n property
     *
     * @param lang the language of the value
     * @param property the name of the property
     * @param value the value
     */
    public void setI18nProperty(String lang, String property, String value) {
        // Unlike setProperty, an empty string is stored here; only null is ignored.
        if (value != null) {
            setI18nProperty(lang, property, new String[]{value});
        }
    }

    /**
     * Set the values of an i18n multi valued property
     *
     * @param lang the language of the values
     * @param property the name of the property
     * @param values the values in a List<String> form
     */
    public void setI18nProperty(String lang, String property, List<String> values) {
        if (values != null) {
            setI18nProperty(lang, property, values.toArray(new String[values.size()]));
        }
    }

    /**
     * Set the values of an i18n multi valued property
     *
     * @param lang the language of the values
     * @param property the name of the property
     * @param values the values in a String[] form
     */
    public void setI18nProperty(String lang, String property, String[] values) {
        if (values != null) {
            Map<String, String[]> p = i18nProperties.get(lang);
            // The per-language map is created on first use for that language.
            if (p == null) {
                p = new HashMap<String, String[]>();
                i18nProperties.put(lang, p);
            }
            p.put(property, values);
        }
    }

    public ExternalData getExternalData(){
        // The outer maps are copied, so later new keys on this holder don't reach the returned
        // ExternalData. Arrays and per-language maps are still shared.
        Map<String, String[]> externalDataProperties = new HashMap<String, String[]>();
        externalDataProperties.putAll(properties);
        Map<String, Map<String, String[]>> externalDataI18nProperties = new HashMap<String, Map<String, String[]>>();
        externalDataI18nProperties.putAll(i18nProperties);
        ExternalData externalData = new ExternalData(getIdentifier(), path, type, externalDataProperties);
        // I18n properties and mixins are left unset on ExternalData when empty.
        if (externalDataI18nProperties.size()>0) externalData.setI18nProperties(externalDataI18nProperties);
        if (mixin.size()>0) externalData.setMixin(new ArrayList<String>(mixin));
        return externalData;
    }

    public boolean containsValueForProperty(String property, ExternalDataProperties value){
        if (value!=null){
            String[] values = properties.get(property);
            if (values != null){
                for (String v : values) {
                    // value must have a non-null path, or this call throws NullPointerException.
                    if (value.getIdentifier().equals(v)) return true;
                }
            }
        }
        return false;
    }

    public String getStringProperty(String property){
        String v[] = properties.get(property);
        // For a multi-valued property this returns the first value. An empty array gives null.
        if (v!=null && v.length>0) return v[0];
        else return null;
    }

    public long getLongProperty(String property){
        String v = getStringProperty(property);
        // An absent property gives 0, which cannot be told apart from a stored 0. A non-numeric
        // value throws NumberFormatException.
        if (v!=null) return Long.parseLong(v);
        return 0;
    }

}
