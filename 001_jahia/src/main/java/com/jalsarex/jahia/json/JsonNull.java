/*
 * Null object of the JsonSource family. Every lookup returns the shared JSON_NULL, so chains such
 * as get("a", "b") never hit a NullPointerException, and every getter returns null, false or 0.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONException;

public class JsonNull extends JsonSource {

    public JsonNull() {
    }

    @Override
    public int size() throws JSONException {
        return 0;
    }

    @Override
    public boolean isNull() throws JSONException {
        // The only isNull here that returns true; callers test isNotNull before reading a value.
        return true;
    }

    @Override
    public JsonSource get(String key) throws JSONException {
        return JSON_NULL;
    }

    @Override
    public JsonSource get(int index) throws JSONException {
        return JSON_NULL;
    }

    @Override
    public String getString() throws JSONException {
        // Returns null rather than the text "null", so a missing value can be told apart from that
        // literal string.
        return null;
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        // Unlike the other non-string scalars, a missing date gives null instead of an exception.
        return null;
    }

    @Override
    public boolean getBoolean() throws JSONException {
        return false;
    }

    @Override
    public int getInt() throws JSONException {
        return 0;
    }

    @Override
    public long getLong() throws JSONException {
        return 0;
    }

    @Override
    public double getDouble() throws JSONException {
        return 0;
    }

    @Override
    public String[] getStringArray() throws JSONException {
        return null;
    }

    @Override
    public Object getValue() throws JSONException {
        return null;
    }
}
