package com.apptimize;

class EnrollmentNotifyTask extends BaseTask {
    final Variant2 variant;
    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final DataStore dataStore;

    EnrollmentNotifyTask(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy, Variant2 variant) {
        this.dataStore = dataStore;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.variant = variant;
    }

    @Override
    public void run() {
        synchronized (this) {
            DataStore.access$1500(dataStore, onTestEnrollmentChangedListenerCopy, variant);
        }
    }
}
