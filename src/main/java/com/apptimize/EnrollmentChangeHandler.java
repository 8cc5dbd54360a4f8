/*
 * Passes each enrollment to DataStore.onTestEnrolled and each unenrollment, with its reason, to
 * DataStore.unenrollWithReason, adding no logic of its own.
 */
package com.apptimize;

/** Receives the enrollment differences between two snapshots. */
class EnrollmentChangeHandler implements UnenrollmentListener {
    final DataStore dataStore;

    EnrollmentChangeHandler(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void onEnrolled(TestVariant variant) {
        dataStore.onTestEnrolled(variant);
    }

    @Override
    public void onUnenrolled(TestVariant variant, Apptimize.UnenrollmentReason reason) {
        dataStore.unenrollWithReason(variant, reason);
    }
}
