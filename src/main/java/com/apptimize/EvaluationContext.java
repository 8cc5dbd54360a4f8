/*
 * Carries the values that conditions are evaluated against: a value source, two settings maps,
 * boolean attributes, custom attribute maps, component sets, a session object, a config version
 * and an optional sample. The with methods return copies that change one field and share every
 * other map with the original. getPlaceholderValues merges the maps into a new map on each call.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Immutable inputs of condition evaluation: app facts, settings, attributes and the config version
public class EvaluationContext {
    private final ValueSource valueSource;
    private final Map<String, Object> settings;
    private final Map<String, Object> allSettings;
    private final Map<String, Boolean> attributes;
    private final List<Map<String, Object>> customAttributes;
    private final Map<String, Set<String>> componentSets;
    private final Object session;
    private final int version;
    private final Object sample;

    public EvaluationContext(ValueSource valueSource, Map<String, Object> settings, Map<String, Object> allSettings,
                             Map<String, Boolean> attributes, List<Map<String, Object>> customAttributes,
                             Map<String, Set<String>> componentSets, Object session, int version) {
        // The public constructor leaves sample null, so only withSample can set it.
        this(valueSource, settings, allSettings, attributes, customAttributes, componentSets, session, version, null);
    }

    private EvaluationContext(ValueSource valueSource, Map<String, Object> settings, Map<String, Object> allSettings,
                              Map<String, Boolean> attributes, List<Map<String, Object>> customAttributes,
                              Map<String, Set<String>> componentSets, Object session, int version, Object sample) {
        this.valueSource = valueSource;
        // Null collections become empty ones here, so their getters never return null and
        // placeholder merging needs no null checks.
        this.settings = settings != null ? settings : Collections.<String, Object>emptyMap();
        this.allSettings = allSettings != null ? allSettings : Collections.<String, Object>emptyMap();
        this.attributes = attributes != null ? attributes : Collections.<String, Boolean>emptyMap();
        this.customAttributes = customAttributes != null ? customAttributes : Collections.<Map<String, Object>>emptyList();
        this.componentSets = componentSets != null ? componentSets : Collections.<String, Set<String>>emptyMap();
        this.session = session;
        this.version = version;
        this.sample = sample;
    }

    public EvaluationContext withAttributes(Map<String, Boolean> attributes) {
        // Passing null gives an empty attribute map, because the private constructor replaces it.
        return new EvaluationContext(valueSource, settings, allSettings, attributes, customAttributes, componentSets, session, version, sample);
    }

    public EvaluationContext withSample(Object sample) {
        return new EvaluationContext(valueSource, settings, allSettings, attributes, customAttributes, componentSets, session, version, sample);
    }

    public EvaluationContext withVersion(int version) {
        return new EvaluationContext(valueSource, settings, allSettings, attributes, customAttributes, componentSets, session, version, sample);
    }

    public ValueSource getValueSource() {
        return valueSource;
    }

    // Version of the config the conditions come from
    public int getVersion() {
        return version;
    }

    /**
     * The custom context is the settings map, not allSettings, and ContextSelector reads its keys
     * from it.
     */
    public Map<String, Object> getCustomContext() {
        return settings;
    }

    public Map<String, Object> getAllSettings() {
        return allSettings;
    }

    public Map<String, Boolean> getAttributes() {
        return attributes;
    }

    public List<Map<String, Object>> getCustomAttributes() {
        return customAttributes;
    }

    public Map<String, Set<String>> getComponentSets() {
        return componentSets;
    }

    // Values for {placeholders} of personalisation URLs: settings, then attributes, session and sample
    public Map<String, Object> getPlaceholderValues() {
        // Later puts win. With allSettings {a=1, b=2}, settings {b=3} and attributes {b=true}, b
        // ends as true and a stays 1. The result is a new map, so changing it leaves this context
        // alone.
        Map<String, Object> values = new HashMap<>(allSettings);
        values.putAll(settings);
        values.putAll(attributes);
        // A null session or sample adds no key, so a setting with that name keeps its value. When
        // set, session or sample replaces any setting of the same name.
        if (session != null) {
            values.put("session", session);
        }
        if (sample != null) {
            values.put("sample", sample);
        }
        return values;
    }
}
