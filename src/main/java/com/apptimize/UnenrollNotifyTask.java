/*
 * Forwards one unenrollment to DataStore.notifyUnenrolled when run, with the listener, variant and
 * reason fixed at construction.
 */
package com.apptimize;

 class UnenrollNotifyTask extends BaseTask {
    final TestVariant variant;
    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final Apptimize.UnenrollmentReason reason;
    final DataStore dataStore;

     UnenrollNotifyTask(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy,
            TestVariant variant, Apptimize.UnenrollmentReason reason) {
        this.dataStore = dataStore;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        // This locks only this task instance, so runs of different UnenrollNotifyTask or
        // EnrollmentNotifyTask objects are not serialized against each other.
        synchronized (this) {
            dataStore.notifyUnenrolled(onTestEnrollmentChangedListenerCopy, variant, reason);
        }
    }
}
