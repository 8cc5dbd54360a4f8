package com.apptimize;

/**
 * Concrete map payload builder whose self type is itself.
 */
public class MapPayloadSpec extends MapPayloadBuilder<MapPayloadSpec> {
    public MapPayloadSpec(PayloadType type) {
        super(type);
    }
}
