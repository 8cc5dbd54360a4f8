/*
 * Forwards one enrollment change to DataStore.notifyEnrolledListener when run, using the listener
 * and variant captured at construction.
 */
package com.apptimize;

class EnrollmentNotifyTask extends BaseTask {
    final TestVariant variant;
    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final DataStore dataStore;

    EnrollmentNotifyTask(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy, TestVariant variant) {
        this.dataStore = dataStore;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.variant = variant;
    }

    @Override
    public void run() {
        // The lock is this task object, so it only serializes concurrent runs of the same
        // instance, not separate tasks.
        synchronized (this) {
            dataStore.notifyEnrolledListener(onTestEnrollmentChangedListenerCopy, variant);
        }
    }
}
