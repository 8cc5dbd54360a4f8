/*
 * Wraps one ConfigNode so it can travel wherever a ValueBase is expected; the node is set once and
 * only read back.
 */
package com.apptimize;

/** A config item (feature or visual change) applied by an instant update or winner. */
public class ExperimentValue implements ValueBase {
    private final ConfigNode experiment;

    public ExperimentValue(ConfigNode experiment) {
        this.experiment = experiment;
    }

    public ConfigNode getExperiment() {
        return experiment;
    }
}
