/*
 * Mutable, insertion-ordered bag of named values for one config item, filled from JSON objects and
 * read back either as raw JSON or as ConfigValue objects. getValues turns each entry that holds a
 * JSON object with a type key into a TypedConfigValue, and every other entry into a plain
 * ConfigValue. The static helpers convert whole lists to and from JSON arrays. Equality and
 * hashing both use the JSON text, so they agree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configurable item of a variant: named values, each either plain or typed as
 * {"type": typeName, "value": json}.
 */
public class ConfigNode {
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigNode(JSONObject json) {
        update(json);
    }

    /**
     * Merges rather than replaces: keys in details overwrite existing ones, which keep their first
     * position, and all other keys remain.
     */
    public synchronized void update(JSONObject details) {
        Iterator<String> keys = details.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, details.opt(key));
        }
    }

    public synchronized List<ConfigValue> getValues() {
        List<ConfigValue> result = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).has(TYPE)) {
                JSONObject typed = (JSONObject) value;
                // For img holding type image and value x, this gives a TypedConfigValue named img;
                // without a value key, the value is JSONObject.NULL.
                result.add(new TypedConfigValue(entry.getKey(), typed.optString(TYPE), typed.has(VALUE) ? typed.opt(VALUE) : JSONObject.NULL));
            } else {
                result.add(new ConfigValue(entry.getKey(), value));
            }
        }
        return result;
    }

    public synchronized JSONObject toJson() {
        return new JSONObject(values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConfigNode && toJson().toString().equals(((ConfigNode) other).toJson().toString());
    }

    @Override
    public int hashCode() {
        return toJson().toString().hashCode();
    }

    public static List<ConfigValue> flatten(List<ConfigNode> nodes) {
        List<ConfigValue> result = new ArrayList<>();
        for (ConfigNode node : nodes) {
            result.addAll(node.getValues());
        }
        return result;
    }

    public static List<ConfigNode> fromJson(JSONArray array) throws JSONException {
        List<ConfigNode> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, and the whole
            // list is abandoned.
            result.add(new ConfigNode(array.getJSONObject(i)));
        }
        return result;
    }

    public static JSONArray toJson(List<ConfigNode> nodes) {
        JSONArray array = new JSONArray();
        for (ConfigNode node : nodes) {
            array.put(node.toJson());
        }
        return array;
    }
}
