/*
 * Two-way conversion between a JSON value and a property value. The Class getters let callers pick
 * a converter by the JSON or value type at hand.
 */
package com.apptimize;

import org.json.JSONException;

/** Two-way converter between a JSON value of type J and a property value of type V. */
public interface JsonConverter<J, V> {
    J toJson(V value) throws JSONException;

    V fromJson(J json) throws JSONException;

    Class<J> getJsonType();

    Class<V> getValueType();
}
