/*
 * Leaf JsonSource for a JSON number that org.json parsed as an Integer. The int widens without
 * loss to long and double, getBoolean is always false, and calendar conversion throws, so unlike
 * JsonLong it is never read as epoch milliseconds.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONException;

public class JsonInteger extends JsonSource {

    private int value;

    public JsonInteger(int value) {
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
        return String.valueOf(value);
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        // A timestamp small enough to fit in an int therefore cannot be read as a date, whereas
        // the same number held as a Long can.
        throw new JSONException("Source must be String but it is Integer");
    }

    @Override
    public boolean getBoolean() throws JSONException {
        return false;
    }

    @Override
    public int getInt() throws JSONException {
        return value;
    }

    @Override
    public long getLong() throws JSONException {
        // Widening is exact, so -5 gives -5L.
        return value;
    }

    @Override
    public double getDouble() throws JSONException {
        return value;
    }

    @Override
    public String[] getStringArray() throws JSONException {
        return null;
    }

    @Override
    public Object getValue() throws JSONException {
        // getValue autoboxes the int to an Integer.
        return value;
    }
}
