/*
 * Maps each event kind to its key and a one-character prefix; byPrefix gives the reverse lookup.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Kinds of tracked events; each non-custom kind prefixes its metric keys with one character. */
public enum TrackedEvent {
    CUSTOM("custom", ""),
    ATTRIBUTE("attribute", "a"),
    METADATA("metadata", "m"),
    VIEW("view", "v"),
    INTERACTION("interaction", "i");

    private final String key;
    private final String v3Prefix;

    TrackedEvent(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return v3Prefix;
    }

    /**
     * Builds a new map on each call and skips CUSTOM, whose prefix is empty; for example "v" maps
     * to VIEW and "" maps to nothing.
     */
    static Map<String, TrackedEvent> byPrefix() {
        Map<String, TrackedEvent> map = new HashMap<>();
        for (TrackedEvent e : values()) {
            if (!e.v3Prefix.isEmpty()) {
                map.put(e.v3Prefix, e);
            }
        }
        return map;
    }
}
