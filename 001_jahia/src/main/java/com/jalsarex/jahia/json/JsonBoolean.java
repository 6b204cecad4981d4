/*
 * Leaf JsonSource holding a JSON boolean. getBoolean and getString expose the flag and getValue
 * boxes it, while the numeric getters return 0 instead of converting. It has no children, so both
 * get overloads return JSON_NULL and size is 0.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONException;

public class JsonBoolean extends JsonSource {

    private boolean value;

    public JsonBoolean(boolean value) {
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
        // Gives "true" or "false", which JsonString.getBoolean maps back to the same flag.
        return String.valueOf(value);
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        // A boolean cannot carry a date, so unlike JsonNull this throws instead of returning null.
        throw new JSONException("Source must be String but it is Boolean");
    }

    @Override
    public boolean getBoolean() throws JSONException {
        return value;
    }

    @Override
    public int getInt() throws JSONException {
        // true is not turned into 1; all three numeric getters ignore the value.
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
        return value;
    }
}
