/*
 * Leaf JsonSource for a JSON string and the most lenient converter in the family. Numbers are
 * parsed from the text, booleans are compared with "true", and dates are tried against each entry
 * of ALL_DATE_PATTERN through CFUtil.parseCalendar. Parse failures surface as JSONException,
 * matching the rest of the API.
 */
package com.jalsarex.jahia.json;

import com.jalsarex.jahia.util.CFUtil;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;

public class JsonString extends JsonSource {

    private String value;

    public JsonString(String value) {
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
        return value;
    }

    @Override
    public Calendar getCalendar(boolean keepAsUTC) throws JSONException {
        // Gathers the patterns tried so far, so the error message can list all of them.
        String testedDatePatterns = "";
        for (String datePattern : ALL_DATE_PATTERN) {
            try {
                testedDatePatterns += (testedDatePatterns.length() == 0 ? "" : ", ") + datePattern;
                // Returns on the first pattern that parses; a ParseException moves on to the next
                // pattern.
                return CFUtil.parseCalendar(value, datePattern, keepAsUTC);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Reached only when no pattern matches.
        throw new JSONException("Unable to parse date " + value + ". Excepted format : " + testedDatePatterns);
    }

    @Override
    public boolean getBoolean() throws JSONException {
        // The comparison is case-sensitive: only exactly "true" gives true, while "TRUE", "1" or a
        // null value give false.
        return "true".equals(value);
    }

    @Override
    public int getInt() throws JSONException {
        try {
            // Integer.parseInt accepts no spaces or decimals, so "42" works but "42.0" throws. The
            // NumberFormatException is rethrown as a JSONException carrying its message.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    @Override
    public long getLong() throws JSONException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    @Override
    public double getDouble() throws JSONException {
        try {
            // Double.parseDouble does accept surrounding whitespace and forms such as "1e3".
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    @Override
    public String[] getStringArray() throws JSONException {
        // Wraps the single string so that callers expecting several values get a one-element
        // array.
        return new String[]{value};
    }

    @Override
    public Object getValue() throws JSONException {
        return value;
    }
}
