/*
 * Leaf JsonSource for a JSON number that org.json parsed as a Double. The numeric getters narrow
 * it by casting, the string form comes from String.valueOf, and calendar conversion is refused
 * with an exception.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONException;

public class JsonDouble extends JsonSource {

    private double value;

    public JsonDouble(double value) {
        this.value = value;
    }

    @Override
    public int size() throws JSONException {
        return 0;
    }

    @Override
    public boolean isNull() throws JSONException {
        return false;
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
        // String.valueOf uses Java's double format, so 2.0 prints as "2.0" and 1e21 as "1.0E21".
        return String.valueOf(value);
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        throw new JSONException("Source must be String but it is Double");
    }

    @Override
    public boolean getBoolean() throws JSONException {
        // Always false; a nonzero number is not treated as true.
        return false;
    }

    @Override
    public int getInt() throws JSONException {
        // The cast truncates toward zero and clamps out-of-range values: 3.9 gives 3, -3.9 gives
        // -3, 1e12 gives Integer.MAX_VALUE and NaN gives 0.
        return (int) value;
    }

    @Override
    public long getLong() throws JSONException {
        return (long) value;
    }

    @Override
    public double getDouble() throws JSONException {
        return value;
    }

    @Override
    public String[] getStringArray() throws JSONException {
        // Non-string scalars offer no array view, so callers get null.
        return null;
    }

    @Override
    public Object getValue() throws JSONException {
        return value;
    }
}
