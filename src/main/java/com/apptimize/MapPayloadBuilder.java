/*
 * Base builder for map-shaped payloads: it carries a name and a property map, and build() hands
 * the builder itself to MapPayload. T is the concrete builder type passed on to PayloadBuilder.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public abstract class MapPayloadBuilder<T extends MapPayloadBuilder<T>> extends PayloadBuilder<T> {
    private String name;
    private final Map<String, Object> properties = new HashMap<>();

    protected MapPayloadBuilder(PayloadType type) {
        super(type);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map rather than a copy, so callers fill it in place.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Payload build() {
        return new MapPayload(this);
    }
}
