/*
 * Image property converter, built through create, that also keeps fallback converters keyed by the
 * JSON value's class. Only the class of JSONObject.NULL is registered, so converterFor gives a
 * NullJsonConverter for a JSON null and null for any other type.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The image converter for one property type, with fallback converters keyed by the JSON type a value declares. */
class JsonMapper extends BitmapHolderJsonConverter {
    private final Map<Class<?>, JsonConverter<?, ?>> fallbacks = new HashMap<>();

    private JsonMapper(ImageLoader loader) {
        super(loader);
        fallbacks.put(JSONObject.NULL.getClass(), new NullJsonConverter());
    }

    static JsonMapper create(ImageLoader loader) {
        return new JsonMapper(loader);
    }

    JsonConverter<?, ?> converterFor(Class<?> declaredType) {
        return fallbacks.get(declaredType);
    }
}
