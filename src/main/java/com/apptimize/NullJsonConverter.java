/*
 * Converter for JSON null: any value converts to a fresh NullValue, and a NullValue converts back
 * to JSONObject.NULL. Because the JSON type is Object, any non-null value passes an isInstance
 * check.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullJsonConverter implements JsonConverter<Object, NullValue> {
    @Override
    public Object toJson(NullValue nullVal) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue fromJson(Object nullVal) {
        return new NullValue();
    }

    @Override
    public Class<Object> getJsonType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getValueType() {
        return NullValue.class;
    }
}
