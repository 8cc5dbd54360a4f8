/*
 * Immutable value object that apps receive to read one test enrollment; only package code
 * constructs it, and each getter returns the stored field unchanged. The test id, group id and
 * phase are boxed and may be null. The variant id, cycle and participation flag are primitives and
 * always hold a value.
 */
package com.apptimize;

import java.util.Date;

/**
 * Public description of a test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long groupId;
    private final String testType;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean userHasParticipated;
    private final long enrolledVariantId;
    private final int cycle;
    private final Integer currentPhase;
    private final String customerUserId;
    private final String appKey;

    /**
     * No argument is validated or copied. The two Date objects are kept by reference, so changing
     * a Date obtained from a getter also changes what later getters return.
     */
    ApptimizeTestInfo(String testName, Long groupId, String testType, String enrolledVariantName, Long testId,
                      Date testStartedDate, Date testEnrolledDate, boolean userHasParticipated, long enrolledVariantId,
                      int cycle, Integer currentPhase, String customerUserId, String appKey) {
        this.testName = testName;
        this.groupId = groupId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.userHasParticipated = userHasParticipated;
        this.enrolledVariantId = enrolledVariantId;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    public String getTestName() { return testName; }
    public Long getGroupId() { return groupId; }
    public String getTestType() { return testType; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public Long getTestId() { return testId; }
    public Date getTestStartedDate() { return testStartedDate; }
    public Date getTestEnrolledDate() { return testEnrolledDate; }
    public boolean userHasParticipated() { return userHasParticipated; }
    public long getEnrolledVariantId() { return enrolledVariantId; }
    public int getCycle() { return cycle; }
    public Integer getCurrentPhase() { return currentPhase; }
    public String getCustomerUserId() { return customerUserId; }
    public String getAppKey() { return appKey; }

    @Override
    public String toString() {
        // Gives name/variant (testId/variantId). For test Checkout, variant B, ids 12 and 34 this
        // reads Checkout/B (12/34), and a null testId prints as null.
        return testName + "/" + enrolledVariantName + " (" + testId + "/" + enrolledVariantId + ")";
    }
}
