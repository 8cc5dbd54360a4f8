/*
 * Builds a payload from a builder's name and property map and writes both into JSON, the
 * properties as a nested JSONObject; newSpec starts that builder with the MAP payload type.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A payload holding a name and an unmodifiable map of key/value properties.
 */
class MapPayload extends Payload {


	/**
     * Create a new MapPayload builder
     */
    public static MapPayloadBuilder<?> newSpec() {
        return new MapPayloadSpec(PayloadType.MAP);
    }
    
    private final String name;
    private final Map<String, Object> properties;

    protected MapPayload(MapPayloadBuilder<?> builder) {
        super(builder);
        
        this.name = builder.getName();
        // The builder's map is copied and wrapped read-only, so later builder edits cannot reach
        // it and this class cannot alter it; the values are shared.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(builder.getProperties()));
    }

    @Override
    protected void writeJson(final JSONObject json) throws JSONException {
        json.put("", name);
        json.put("", new JSONObject(properties));
    }
}
