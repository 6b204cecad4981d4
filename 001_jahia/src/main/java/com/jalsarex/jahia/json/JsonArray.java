/*
 * Wraps an org.json JSONArray as a JsonSource whose elements are converted lazily and cached per
 * index. Key lookup and the scalar getters delegate to the first element, so an array read as a
 * single value behaves like its first item. An empty array answers those calls with JSON_NULL's
 * defaults, for example null from getString and 0 from getInt.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray extends JsonSource {
    private JSONArray value;

    /**
     * Has one slot per element and is sized at construction, with a null slot meaning the element
     * is not converted yet. The wrapped array must not grow afterwards, because indices are
     * checked against its live length but stored in this fixed-size array.
     */
    private JsonSource[] cache;

    public JsonArray(JSONArray value) {
        this.value = value;
        this.cache = new JsonSource[value.length()];
    }

    @Override
    public int size() throws JSONException {
        return value.length();
    }

    @Override
    public boolean isNull() throws JSONException {
        return false;
    }

    @Override
    public JsonSource get(String key) throws JSONException {
        return get(0).get(key);
    }

    @Override
    public JsonSource get(int index) throws JSONException {
        // Out-of-range indices, including negative ones, return JSON_NULL instead of throwing.
        if (index >= 0 && index < value.length()) {
            JsonSource result = cache[index];
            if (result == null) {
                result = buildJsonSource(value.get(index));
                cache[index] = result;
            }
            return result;
        }

        return JSON_NULL;
    }

    @Override
    public String getString() throws JSONException {
        return get(0).getString();
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        return get(0).getCalendar(keepAsUTC);
    }

    @Override
    public boolean getBoolean() throws JSONException {
        return get(0).getBoolean();
    }

    @Override
    public int getInt() throws JSONException {
        return get(0).getInt();
    }

    @Override
    public long getLong() throws JSONException {
        return get(0).getLong();
    }

    @Override
    public double getDouble() throws JSONException {
        return get(0).getDouble();
    }

    @Override
    public String[] getStringArray() throws JSONException {
        // Reads each element straight from the wrapped array, bypassing the cache; an empty array
        // gives an empty result.
        String[] result = new String[value.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = value.getString(i);
        }
        return result;
    }

    @Override
    public Object getValue() throws JSONException {
        return value;
    }
}
