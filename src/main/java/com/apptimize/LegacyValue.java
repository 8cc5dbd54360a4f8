/*
 * Reads a variable value written in the older metadata form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable value declared in the older metadata form (kept for old app builds). */
public class LegacyValue extends VariableValue {
    public LegacyValue(String key, String type, Object value) {
        super(key, type, value);
    }

    public static LegacyValue fromJson(JSONObject json, AppConfig context) throws JSONException {
        Object value = json.opt("value");
        // "key" is required. A missing "valueType" gives a null type, and a JSON null value is
        // stored as Java null.
        return new LegacyValue(json.getString("key"), json.optString("valueType", null), value == JSONObject.NULL ? null : value);
    }
}
