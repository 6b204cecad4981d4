/*
 * Gives a read-only, type-tolerant view over org.json values. create parses text, buildJsonSource
 * wraps each org.json value in the matching subclass, and containers wrap their children lazily
 * through the same factory. Lookups never return Java null: anything missing or of an unknown
 * class becomes the shared JSON_NULL, so chained navigation such as get("order", "lines") needs no
 * null checks. Each subclass decides how far it converts to a string, number, boolean or date.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonSource {

    public static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final String ISO_DATE_PATTERN_WITH_MILLISECONDE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String ISO_DATE_PATTERN_WITH_MILLISECONDE_WITH_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    public static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm";

    public static final String DATE_TIME_PATTERN_2 = "dd/MM/yyyy HH:mm:ss";

    public static final String DATE_PATTERN = "dd/MM/yyyy";

    /**
     * JsonString tries these patterns in order and takes the first that parses, so text matching
     * an earlier pattern is never tried against a later one.
     */
    protected static final String[] ALL_DATE_PATTERN = {ISO_DATE_PATTERN, ISO_DATE_PATTERN_WITH_MILLISECONDE,
            ISO_DATE_PATTERN_WITH_MILLISECONDE_WITH_TZ, DATE_TIME_PATTERN, DATE_TIME_PATTERN_2, DATE_PATTERN};

    /**
     * A single shared instance with no state, so every miss returns the same object.
     */
    public final static JsonNull JSON_NULL = new JsonNull();

    public enum Type {
        Object,
        Array,
        String;
    }

    public static JsonSource create(Type type, String source) throws JSONException {

        if (source != null) {
            switch (type) {
                case Object: {
                    // Type Object requires JSON object text; org.json throws JSONException
                    // otherwise.
                    return buildJsonSource(new JSONObject(source));
                }

                case Array: {
                    // Text without a leading "[" is wrapped in brackets, so 1,2 parses as [1,2]
                    // and a single value becomes a one-element array.
                    if (source.startsWith("["))
                        return buildJsonSource(new JSONArray(source));
                    return buildJsonSource(new JSONArray("[" + source + "]"));
                }

                case String: {
                    // The quotes are checked but kept, so "\"abc\"" gives a JsonString whose value
                    // still includes both quote characters.
                    if (source.startsWith("\"") && source.endsWith("\""))
                        return buildJsonSource(source);

                    throw new JSONException("String expected but receive '" + source + "'");
                }
            }
        }
        // A null source gives null, not JSON_NULL, so callers of create must check for it.
        return null;
    }

    /**
     * Dispatches on the runtime class that org.json produced; a value of any other class,
     * including JSONObject.NULL, falls through to JSON_NULL.
     */
    protected static JsonSource buildJsonSource(Object value) {
        if (value != null) {
            if (value instanceof JSONObject) {
                return new JsonObject((JSONObject) value);

            } else if (value instanceof JSONArray) {
                return new JsonArray((JSONArray) value);

            } else if (value instanceof Boolean) {
                return new JsonBoolean((Boolean) value);

            } else if (value instanceof Double) {
                return new JsonDouble((Double) value);

            } else if (value instanceof Integer) {
                return new JsonInteger((Integer) value);

            } else if (value instanceof Long) {
                return new JsonLong((Long) value);

            } else if (value instanceof String) {
                return new JsonString((String) value);
            }
        }

        return JSON_NULL;
    }

    public abstract boolean isNull() throws JSONException;

    public boolean isNotNull() throws JSONException {
        return !isNull();
    }

    public abstract int size() throws JSONException;

    /**
     * Walks the keys one level at a time. A miss at any step yields JSON_NULL, whose own get keeps
     * returning JSON_NULL, so get("a", "b") on {"a":{"c":1}} returns JSON_NULL. Passing no keys
     * also gives JSON_NULL, not this.
     */
    public JsonSource get(String... keys) throws JSONException {
        if (keys != null && keys.length > 0) {
            JsonSource result = this;
            for (String key : keys) {
                result = result.get(key);
            }
            return result;
        }
        return JSON_NULL;
    }

    public abstract JsonSource get(String key) throws JSONException;

    public abstract JsonSource get(int index) throws JSONException;

    public abstract String getString() throws JSONException;

    /**
     * The no-argument form passes keepAsUTC as true.
     */
    public Calendar getCalendar() throws JSONException {
        return getCalendar(true);
    }

    public abstract Calendar getCalendar(boolean keepAsUTC) throws JSONException;

    public abstract boolean getBoolean() throws JSONException;

    public abstract int getInt() throws JSONException;

    public abstract long getLong() throws JSONException;

    public abstract double getDouble() throws JSONException;

    public abstract String[] getStringArray() throws JSONException;

    public abstract Object getValue() throws JSONException;
}
