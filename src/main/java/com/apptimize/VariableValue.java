/*
 * Holds a key, a type name and a value, compares instances by all three, and converts to and from
 * JSON under the keys key, valueType and value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic variable bound to a value by a variant.
 */
public class VariableValue implements ValueBase {
    private final String key;
    private final String type;
    private final Object value;

    public VariableValue(String key, String type, Object value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (!(other instanceof VariableValue) || other.getClass() != getClass()) {
            return false;
        }
        VariableValue that = (VariableValue) other;
        // Values are compared through JsonUtils.valuesEqual rather than through equals.
        return java.util.Objects.equals(key, that.key) && java.util.Objects.equals(type, that.type) && JsonUtils.valuesEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        // Leaves out the value, so objects that are equal, and therefore share key and type, also
        // share a hash.
        return java.util.Objects.hash(key, type);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("valueType", type);
        // JSONObject.NULL keeps the value key present for a null value, while a null type drops
        // the valueType key.
        json.put("value", value == null ? JSONObject.NULL : value);
        return json;
    }

    public static VariableValue fromJson(JSONObject json, AppConfig context) throws JSONException {
        Object value = json.opt("value");
        // A missing value and an explicit JSON null both come back as null.
        return new VariableValue(json.getString("key"), json.optString("valueType", null), value == JSONObject.NULL ? null : value);
    }
}
