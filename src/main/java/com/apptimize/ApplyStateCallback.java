/*
 * BaseTask that calls StateManager.applyIfNewer with the values captured at construction, then
 * runs the optional follow-up task on the same thread.
 */
package com.apptimize;

import java.util.Set;

/**
 * Re-evaluates the current server config once the observers have applied it, then runs the callback.
 */
class ApplyStateCallback extends BaseTask {
    private final StateManager manager;
    private final StateStore state;
    private final BaseConfig config;
    private final ExperimentSet experiments;
    private final ConfigPayload payload;
    private final Set<Long> activeLabels;
    private final boolean allowAnonymous;
    /**
     * Passed through unchanged to applyIfNewer along with the other captured values.
     */
    private final EvaluationContext effectiveConfig;
    private final BaseTask callback;

    ApplyStateCallback(StateManager manager, StateStore state, BaseConfig config, ExperimentSet experiments, ConfigPayload payload, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig, BaseTask callback) {
        this.manager = manager;
        this.state = state;
        this.config = config;
        this.experiments = experiments;
        this.payload = payload;
        this.activeLabels = activeLabels;
        this.allowAnonymous = allowAnonymous;
        this.effectiveConfig = effectiveConfig;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback runs after this returns whether or not anything was applied; if this
        // throws, the callback is skipped.
        manager.applyIfNewer(state, config, experiments, payload, activeLabels, allowAnonymous, effectiveConfig);
        // A null callback means there is no follow-up.
        if (callback != null) {
            callback.run();
        }
    }
}
