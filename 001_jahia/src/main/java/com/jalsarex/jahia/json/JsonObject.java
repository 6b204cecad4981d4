/*
 * Wraps an org.json JSONObject as a JsonSource, converting each member on first access and caching
 * it by key. The scalar getters return defaults instead of converting, getString serialises the
 * whole object, and a date is read from a "millis" member.
 */
package com.jalsarex.jahia.json;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JsonSource {

    private JSONObject value;

    /**
     * Holds converted members only; a key absent from value never enters the cache.
     */
    private Map<String, JsonSource> cache;

    public JsonObject(JSONObject value) {
        this.value = value;
        this.cache = new HashMap<String, JsonSource>();
    }

    @Override
    public int size() throws JSONException {
        // Returns 0 even when members exist, because size counts only array elements.
        return 0;
    }

    @Override
    public boolean isNull() throws JSONException {
        return false;
    }

    @Override
    public JsonSource get(String key) throws JSONException {
        // has() is checked first, so a missing key gives JSON_NULL. A JSON null member is held by
        // org.json as JSONObject.NULL, which buildJsonSource also maps to JSON_NULL.
        if (value.has(key)) {
            JsonSource result = cache.get(key);
            if (result == null) {
                result = buildJsonSource(value.get(key));
                cache.put(key, result);
            }
            return result;
        } else {
            return JSON_NULL;
        }
    }

    @Override
    public JsonSource get(int index) throws JSONException {
        return JSON_NULL;
    }

    @Override
    public String getString() throws JSONException {
        // Produces the object's JSON text, for example {"a":1}.
        return value.toString();
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        // Expects an object such as {"millis":0}, which gives the epoch instant; without a millis
        // member the result is null.
        JsonSource jsonMillis = get("millis");
        if (jsonMillis.isNotNull()) {
            Calendar c;
            if (keepAsUTC) {//keepAsUTC is true when we have to keep calendar without timezone conversion
                c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            } else {
                c = Calendar.getInstance();
            }
            // Reads millis through the member's getLong: a number works directly, a digit string
            // is parsed, and a boolean or object gives 0.
            c.setTimeInMillis(jsonMillis.getLong());
            return c;
        }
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
        return value;
    }
}
