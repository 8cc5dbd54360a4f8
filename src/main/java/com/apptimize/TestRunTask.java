/*
 * A task that carries the arguments of one run event and hands them to DataStore.dispatchRunEvent
 * when it runs, on whatever executor runs it.
 */
package com.apptimize;

/** Dispatches a test run to the run listeners. */
class TestRunTask extends BaseTask {
    final DataStore dataStore;
    final Apptimize.OnExperimentRunListener runListener;
    final Apptimize.OnTestRunListener testRunListener;
    /**
     * Boxed, so it may be null; it is passed on unchanged.
     */
    final Long testId;
    /**
     * Whether this is the first run, forwarded as is.
     */
    final boolean firstRun;

    TestRunTask(DataStore dataStore, Apptimize.OnExperimentRunListener runListener,
                Apptimize.OnTestRunListener testRunListener, Long testId, boolean firstRun) {
        this.dataStore = dataStore;
        this.runListener = runListener;
        this.testRunListener = testRunListener;
        this.testId = testId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        dataStore.dispatchRunEvent(runListener, testRunListener, testId, firstRun);
    }
}
