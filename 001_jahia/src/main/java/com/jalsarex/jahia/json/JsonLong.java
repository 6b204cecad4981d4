/*
 * Leaf JsonSource for a JSON number too large for an int, which org.json returns as a Long.
 * Besides its numeric views, it is the only scalar in the family that reads as a date, treating
 * the value as epoch milliseconds.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONException;

public class JsonLong extends JsonSource {

    private long value;

    public JsonLong(long value) {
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
        // The calendar uses the default time zone and keepAsUTC is ignored, so 0 yields the epoch
        // instant expressed in that zone.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        return c;
    }

    @Override
    public boolean getBoolean() throws JSONException {
        return false;
    }

    @Override
    public int getInt() throws JSONException {
        // Narrowing keeps only the low 32 bits, so 4294967297 gives 1.
        return (int) value;
    }

    @Override
    public long getLong() throws JSONException {
        return value;
    }

    @Override
    public double getDouble() throws JSONException {
        // Values beyond 2^53 may lose precision when widened to double.
        return value;
    }

    @Override
    public String[] getStringArray() throws JSONException {
        return null;
    }

    @Override
    public Object getValue() throws JSONException {
        return value;
    }
}
