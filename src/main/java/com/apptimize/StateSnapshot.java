/*
 * Immutable result of one evaluation. The constructor copies every collection and wraps it
 * read-only, so the getters return fields directly and callers cannot alter them. getVariants
 * resolves test ids to variants through the payload's ServerConfig. compare uses getVariants on
 * two snapshots to report unenrollments and then enrollments to a listener.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of evaluating one config: the values, features and enrolled tests in force.
 */
public class StateSnapshot {
    private final ConfigPayload payload;
    private final Map<String, VariableValue> allValues;
    private final Map<String, VariableValue> activeValues;
    private final Map<String, Long> testIds;
    private final Set<Long> labelIds;
    private final Set<String> hashes;
    private final List<ConfigNode> activeExperiments;

    /**
     * activeValues comes before allValues in the parameters, unlike the field order. The payload
     * is kept as given and may be null.
     */
    public StateSnapshot(ConfigPayload payload, Map<String, VariableValue> activeValues, Map<String, VariableValue> allValues, Map<String, Long> testIds, Set<Long> labelIds, Set<String> hashes, List<ConfigNode> activeExperiments) {
        this.payload = payload;
        this.allValues = Collections.unmodifiableMap(new HashMap<>(allValues));
        this.activeValues = Collections.unmodifiableMap(new HashMap<>(activeValues));
        this.testIds = Collections.unmodifiableMap(new HashMap<>(testIds));
        this.labelIds = Collections.unmodifiableSet(new HashSet<>(labelIds));
        this.hashes = Collections.unmodifiableSet(new HashSet<>(hashes));
        this.activeExperiments = Collections.unmodifiableList(new ArrayList<>(activeExperiments));
    }

    public ConfigPayload getPayload() {
        return payload;
    }

    public Map<String, VariableValue> getAllValues() {
        return allValues;
    }

    public Map<String, VariableValue> getActiveValues() {
        return activeValues;
    }

    public Map<String, Long> getTestIds() {
        return testIds;
    }

    // Ids of the tests enrolled in this snapshot.
    public Set<Long> getLabelIds() {
        return labelIds;
    }

    public Set<String> getHashes() {
        return hashes;
    }

    public List<ConfigNode> getActiveExperiments() {
        return activeExperiments;
    }

    // The config's variants for the given test ids (ids the config does not know are skipped).
    public List<TestVariant> getVariants(Set<Long> ids) {
        List<TestVariant> variants = new ArrayList<>();
        // No payload, or a config that is not a ServerConfig, yields an empty list rather than an
        // error.
        BaseConfig config = payload != null ? payload.getConfig() : null;
        if (!(config instanceof ServerConfig)) {
            return variants;
        }
        for (Long id : ids) {
            TestVariant variant = ((ServerConfig) config).getVariant(id);
            if (variant != null) {
                variants.add(variant);
            }
        }
        return variants;
    }

    // Tells the listener which tests were left and which were entered (a changed variant counts as both).
    public static void compare(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, UnenrollmentListener listener) {
        Map<Long, TestVariant> before = byTest(oldSnapshot);
        Map<Long, TestVariant> after = byTest(newSnapshot);
        for (Map.Entry<Long, TestVariant> entry : before.entrySet()) {
            TestVariant now = after.get(entry.getKey());
            // A test that is gone afterwards and a test now in a different variant are both
            // reported with reason VARIANT_CHANGED. All unenrollments are reported before any
            // enrollment.
            if (now == null || now.getVariantId() != entry.getValue().getVariantId()) {
                listener.onUnenrolled(entry.getValue(), Apptimize.UnenrollmentReason.VARIANT_CHANGED);
            }
        }
        // For example, before {1: A, 2: B} and after {2: C, 3: D} give unenrolled A and B, then
        // enrolled C and D.
        for (Map.Entry<Long, TestVariant> entry : after.entrySet()) {
            TestVariant then = before.get(entry.getKey());
            if (then == null || then.getVariantId() != entry.getValue().getVariantId()) {
                listener.onEnrolled(entry.getValue());
            }
        }
    }

    private static Map<Long, TestVariant> byTest(StateSnapshot snapshot) {
        Map<Long, TestVariant> map = new HashMap<>();
        // A null snapshot counts as having no enrollments, so compare(null, s) reports every test
        // in s as enrolled.
        if (snapshot != null) {
            for (TestVariant variant : snapshot.getVariants(snapshot.getLabelIds())) {
                // The map is keyed by test id, so if two variants share a test, the last one
                // listed wins.
                map.put(variant.getTestId(), variant);
            }
        }
        return map;
    }
}
