/*
 * Receives a TestVariant on enrollment, and on unenrollment the variant plus an
 * Apptimize.UnenrollmentReason.
 */
package com.apptimize;

public interface UnenrollmentListener {
    void onEnrolled(TestVariant variant);

    void onUnenrolled(TestVariant variant, Apptimize.UnenrollmentReason reason);
}
