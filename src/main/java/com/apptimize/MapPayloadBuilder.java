package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public abstract class MapPayloadBuilder<T extends MapPayloadBuilder<T>> extends PayloadBuilder<T> {
    private String name;
    private final Map<String, Object> properties = new HashMap<>();

    protected MapPayloadBuilder(PayloadType type) {
        super(type);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T putProperty(String key, Object value) {
        properties.put(key, value);
        return self();
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    protected abstract T self();

    @Override
    public Payload build() {
        return new MapPayload(this);
    }
}
