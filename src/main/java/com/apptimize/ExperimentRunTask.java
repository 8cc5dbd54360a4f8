/*
 * Reports one experiment run to a listener captured at construction, passing the variant's test
 * name, its variant name and the first-run flag.
 */
package com.apptimize;

class ExperimentRunTask extends BaseTask {
    final TestVariant abVariant;
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final boolean firstRun;
    final DataStore dataStore;

    ExperimentRunTask(DataStore dataStore, Apptimize.OnExperimentRunListener onExperimentRunListenerCopy, TestVariant abVariant, boolean firstRun) {
        this.dataStore = dataStore;
        this.onExperimentRunListenerCopy = onExperimentRunListenerCopy;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // No null check is made here, so a null listener or variant throws NullPointerException on
        // the running thread.
        onExperimentRunListenerCopy.onExperimentRun(abVariant.getTestName(), abVariant.getVariantName(), firstRun);
    }
}
