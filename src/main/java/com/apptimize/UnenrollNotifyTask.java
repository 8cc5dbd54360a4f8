package com.apptimize;

 class UnenrollNotifyTask extends BaseTask {
    final Variant2 variant;
    final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
    final Apptimize.UnenrollmentReason reason;
    final DataStore dataStore;

     UnenrollNotifyTask(DataStore dataStore, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy,
            Variant2 variant, Apptimize.UnenrollmentReason reason) {
        this.dataStore = dataStore;
        this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        synchronized (this) {
            DataStore.access$1400(dataStore, onTestEnrollmentChangedListenerCopy, variant, reason);
        }
    }
}
