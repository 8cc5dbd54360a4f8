/*
 * Holds a feature's ConfigNode together with its two condition lists; the constructor keeps the
 * lists as passed, without copying, so later changes by the caller show through the getters.
 */
package com.apptimize;

import java.util.List;

/**
 * A feature that is switched on when its conditions hold, or always when one of its force conditions holds.
 */
public class FeatureRule {
    private final List<Condition> conditions;
    private final List<Condition> forceConditions;
    private final ConfigNode feature;

    public FeatureRule(List<Condition> conditions, List<Condition> forceConditions, ConfigNode feature) {
        this.conditions = conditions;
        this.forceConditions = forceConditions;
        this.feature = feature;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<Condition> getForceConditions() {
        return forceConditions;
    }

    public ConfigNode getFeature() {
        return feature;
    }
}
