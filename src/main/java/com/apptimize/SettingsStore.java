/*
 * Keeps one mutable map per SettingKey, all created up front so every lookup finds its source.
 * Writers merge into or clear a single source. Readers get fresh copies, either of one source or
 * of several merged so that later keys override earlier ones. Every method that touches the maps
 * holds the instance lock.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The targeting settings, one map per source. */
class SettingsStore {
    /** Sources merged into the current settings, lowest precedence first. */
    private static final SettingKey[] MERGE_ORDER = {
            SettingKey.GENERAL, SettingKey.SAVED_CONFIGURATION, SettingKey.CONFIGURATION,
            SettingKey.USER_PROPERTIES, SettingKey.USER_SEGMENTS, SettingKey.USER_FLAGS, SettingKey.USER_OVERRIDES};

    private final Map<SettingKey, Map<String, Object>> sources = new EnumMap<>(SettingKey.class);

    SettingsStore() {
        for (SettingKey key : SettingKey.values()) {
            sources.put(key, new HashMap<String, Object>());
        }
    }

    /** Merges the values into the source (a null value removes the field); true if anything changed. */
    synchronized boolean update(SettingKey key, Map<String, Object> values) {
        if (values == null) {
            return false;
        }
        Map<String, Object> source = sources.get(key);
        boolean changed = false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() == null) {
                // A removal counts as a change only if the field was present, so removing an
                // absent field alone returns false.
                changed |= source.containsKey(e.getKey());
                source.remove(e.getKey());
            } else if (!Objects.equals(source.put(e.getKey(), e.getValue()), e.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    synchronized Object get(SettingKey key, String field) {
        return sources.get(key).get(field);
    }

    synchronized void clear(SettingKey key) {
        sources.get(key).clear();
    }

    synchronized Map<String, Object> getCachedSettings() {
        // The cached settings are the CONFIGURATION source alone, copied.
        return getSettingsFor(SettingKey.CONFIGURATION);
    }

    /** The settings of all targeting sources merged. */
    synchronized Map<String, Object> getSettings() {
        // PARTICIPATION is not in MERGE_ORDER, so its values never appear in this result.
        return merge(MERGE_ORDER);
    }

    /** Every source by name. */
    synchronized Map<String, Object> getAllSettings() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<SettingKey, Map<String, Object>> e : sources.entrySet()) {
            // Each source is copied and keyed by its enum name, for example "USER_FLAGS".
            all.put(e.getKey().name(), new HashMap<>(e.getValue()));
        }
        return all;
    }

    synchronized Map<String, Object> getSettingsFrom(SettingsSource source) {
        return merge(source.getKeys());
    }

    synchronized Map<String, Object> getSettingsFor(SettingKey key) {
        return new HashMap<>(sources.get(key));
    }

    private Map<String, Object> merge(SettingKey[] keys) {
        Map<String, Object> merged = new HashMap<>();
        for (SettingKey key : keys) {
            // Later keys overwrite earlier ones. For example, GENERAL {a: 1} followed by
            // USER_OVERRIDES {a: 2} gives {a: 2}.
            merged.putAll(sources.get(key));
        }
        return merged;
    }
}
