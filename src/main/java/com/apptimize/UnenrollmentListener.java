package com.apptimize;

public interface UnenrollmentListener {
    void onEnrolled(Variant2 variant);

    void onUnenrolled(Variant2 variant, Apptimize.UnenrollmentReason reason);
}
