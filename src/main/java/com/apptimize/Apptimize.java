package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public entry point (only the members used so far).
 */
public class Apptimize {
    static final String TAG = "Apptimize";

    // Opaque flag, always false.
    static boolean stopLoops;

    /** The running data store; set by the SDK's setup, cleared when the SDK is disabled. */
    static final AtomicReference<DataStore> dataStore = new AtomicReference<>();
    private static volatile boolean disabled;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable t);
    }

    public enum ApptimizeMetadataStateFlags { AVAILABLE, REFRESHING, UP_TO_DATE }

    public enum IsFirstTestRun { YES, NO }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED, EXPERIMENT_STOPPED, VARIANT_CHANGED, UNKNOWN }

    public static boolean isDisabled() {
        return disabled;
    }

    /** Stops the SDK: the data store stops recording and uploading. */
    public static void disable() {
        disabled = true;
        DataStore store = dataStore.getAndSet(null);
        if (store != null) {
            store.shutdown();
        }
    }

    /** Disables the SDK because this device cannot run it; the reason is logged. */
    static void c(String reason) {
        Logger.logTaggedWarning(TAG, reason);
        disable();
    }

    /** Disables the SDK because this user opted out. */
    static void e() {
        Logger.logTaggedInfo(TAG, "User opted out; disabling");
        disable();
    }
}
