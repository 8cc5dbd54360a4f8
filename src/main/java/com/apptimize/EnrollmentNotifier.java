/*
 * A task that, when run, passes the ApptimizeTestInfo fixed at construction to the listener's
 * onEnrolledInTest. run itself does not catch anything the listener throws.
 */
package com.apptimize;

/** Tells the enrollment listener, on the main thread, that the user entered a test. */
class EnrollmentNotifier extends BaseTask {
    final DataStore dataStore;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrollmentNotifier(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.dataStore = dataStore;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
