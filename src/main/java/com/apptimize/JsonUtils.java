/*
 * Recursively converts org.json objects and arrays into HashMaps and ArrayLists, and back.
 * JSONObject.NULL maps to Java null and back again. valuesEqual builds on both directions: it
 * compares numbers by value and other values after a round trip into plain maps and lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain maps and lists (which can cross process boundaries).
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    // Keys are always strings; callers pick the key and value types they hold them as.
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        // Every key is a String, and values are maps, lists, null or the JSON primitives, so the
        // unchecked cast only holds if callers choose matching types.
        return (Map<K, V>) map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys pass through String.valueOf, so a null key is stored as "null".
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    public static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    // Compares two values as JSON would see them (numbers by value, maps and lists by content).
    public static boolean valuesEqual(Object a, Object b) {
        // Java null and JSONObject.NULL count as the same value.
        if (a == null || a == JSONObject.NULL) {
            return b == null || b == JSONObject.NULL;
        }
        if (b == null || b == JSONObject.NULL) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles, so Integer 1 equals Double 1.0.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        try {
            // The round trip puts both sides in the same form. For example, a JSONArray [1,2] and
            // an ArrayList [1,2] both become ArrayLists and compare equal.
            return fromJsonValue(toJsonValue(a)).equals(fromJsonValue(toJsonValue(b)));
        } catch (JSONException e) {
            // If either conversion throws, the two values are compared with plain equals.
            return a.equals(b);
        }
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // A JSON null becomes Java null, so callers of toMap and toList never see JSONObject.NULL.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJsonArray((List<?>) value);
        }
        // Other Iterables, such as a Set, become arrays in iteration order.
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(item);
            }
            return toJsonArray(list);
        }
        // null becomes JSONObject.NULL because putting a Java null into a JSONObject removes the
        // key instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }
}
