/*
 * Task runner that applies the session settings of the given config to the IdStore before running
 * the subtask. It does the same whether the config was just fetched or came from cache.
 */
package com.apptimize;

/** Post-processing step: takes the session settings of newly processed metadata. */
class SessionConfigTask implements TaskRunner {
    final IdStore sessionConfig;

    SessionConfigTask(IdStore sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void prefetch(BaseConfig config, BaseTask subtask) {
        sessionConfig.apply(config);
        subtask.run();
    }

    @Override
    public void applyCached(BaseConfig config, BaseTask subtask) {
        sessionConfig.apply(config);
        subtask.run();
    }
}
