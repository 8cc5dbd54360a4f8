/*
 * Captures everything a state update needs so it can run later as a task. Running it compares the
 * new sequence with the stored config version. It then stores the payload through StateStore and
 * evaluates it through StateManager.computeState. Finally it runs the callback.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a newly received payload (unless a newer one arrived meanwhile) and evaluates it, then runs the callback.
 */
class UpdateStateCallback extends BaseTask {
    private final StateManager manager;
    private final StateStore state;
    private final int newSeq;
    private final ConfigPayload newPayload;
    private final ServerConfig results;
    private final ExperimentSet experiments;
    private final Set<Long> activeLabels;
    private final boolean allowAnonymous;
    private final EvaluationContext effectiveConfig;
    private final BaseTask callback;

    UpdateStateCallback(StateManager manager, StateStore state, int newSeq, ConfigPayload newPayload, ServerConfig results, ExperimentSet experiments, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig, BaseTask callback) {
        this.manager = manager;
        this.state = state;
        this.newSeq = newSeq;
        this.newPayload = newPayload;
        this.results = results;
        this.experiments = experiments;
        this.activeLabels = activeLabels;
        this.allowAnonymous = allowAnonymous;
        this.effectiveConfig = effectiveConfig;
        this.callback = callback;
    }

    @Override
    public void run() {
        ConfigPayload current = state.getPayload();
        // Equal versions still replace the stored payload: a stored version 5 accepts newSeq 5 or
        // 6 but skips 4, and an empty store accepts any payload.
        if (current == null || current.getConfig().getVersion() <= newSeq) {
            state.setPayload(newPayload);
            manager.computeState(results, experiments, newPayload, activeLabels, allowAnonymous, effectiveConfig);
        }
        // Runs whether or not the payload was stored, so the caller continues either way.
        if (callback != null) {
            callback.run();
        }
    }
}
