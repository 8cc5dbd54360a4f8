package com.apptimize;

/** Receives the enrollment differences between two snapshots. */
class EnrollmentChangeHandler implements UnenrollmentListener {
    final DataStore dataStore;

    EnrollmentChangeHandler(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void onEnrolled(Variant2 variant) {
        DataStore.access$onTestEnrolled(dataStore, variant);
    }

    @Override
    public void onUnenrolled(Variant2 variant, Apptimize.UnenrollmentReason reason) {
        DataStore.access$unenrollWithReason(dataStore, variant, reason);
    }
}
