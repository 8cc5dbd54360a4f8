/*
 * Reports one test run to a listener captured at construction, passing the test info and a
 * first-run flag.
 */
package com.apptimize;

class TestRunNotifyTask extends BaseTask {
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
    final DataStore dataStore;

    TestRunNotifyTask(DataStore dataStore, Apptimize.OnTestRunListener onTestRunListenerCopy, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.dataStore = dataStore;
        this.onTestRunListenerCopy = onTestRunListenerCopy;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // The boolean maps to the listener's enum: true gives IsFirstTestRun.YES and false gives
        // NO.
        onTestRunListenerCopy.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
