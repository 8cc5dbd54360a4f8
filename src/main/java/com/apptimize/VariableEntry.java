/*
 * A JSONObject subclass that also keeps the holder, which is not written into the JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One dynamic variable as reported to the dashboard.
class VariableEntry extends JSONObject {
    final VariantStateHolder holder;

    VariableEntry(VariantStateHolder holder, ApptimizeVar variable, String value, Object defaultValue) throws JSONException {
        this.holder = holder;
        put("key", VariableUtils.getKey(variable));
        // An untyped variable gives the string "null".
        put("type", String.valueOf(VariableUtils.getType(variable)));
        put("value", value);
        // wrap turns collections, maps and arrays into JSON and null into JSONObject.NULL, so the
        // key is always present.
        put("defaultValue", JSONObject.wrap(defaultValue));
    }
}
