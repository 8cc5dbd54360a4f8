/*
 * A task holding the listener, test info and reason of one unenrollment; running it calls
 * onUnenrolledInTest directly, on whichever thread executes the task.
 */
package com.apptimize;

/** Tells the enrollment listener, on the main thread, that the user left a test. */
class UnenrollmentNotifier extends BaseTask {
    final DataStore dataStore;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifier(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener listener,
                         ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.dataStore = dataStore;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
