/*
 * Static facade of the SDK. setup runs once per process: it records the options, builds the
 * metadata URL from the server URL and app key, starts following activities on the calling thread
 * and hands an Initializer to the serial pool. Every other call reads the dataStore reference and
 * does nothing, or returns null or empty, while it is unset. That is the case before the
 * initializer sets it and after disable clears it. Listeners are also kept in static fields, so
 * those given early still reach the store later.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public entry point.
 */
public class Apptimize {
    static final String TAG = "Apptimize";

    // Opaque flag, always false.
    static boolean stopLoops;

    /** The running data store; set by the SDK's setup, cleared when the SDK is disabled. */
    static final AtomicReference<DataStore> dataStore = new AtomicReference<>();
    /**
     * Once true it is never reset here, so after disable a later setup call returns at once.
     */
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

    /** The options of the last setup (read by the initializer's steps). */
    static volatile ApptimizeOptions options;
    /**
     * Guarded by the class lock of the synchronized setup.
     */
    private static boolean setupCalled;

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    /** Sets the SDK up for this app key, once per process; the work runs off the calling thread. */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        // options must be non-null; it is read right away.
        if (setupCalled || disabled) {
            return;
        }
        // Set before any work, so a second call returns even if the first one fails later.
        setupCalled = true;
        Apptimize.options = options;
        if (options.getLogLevel() != null) {
            Logger.setLogLevel(options.getLogLevel());
        }
        // With serverUrl S and app key K the list holds S + "/metadata/" + K; without a server URL
        // it stays empty.
        List<String> urls = new ArrayList<>();
        if (options.getServerUrl() != null) {
            urls.add(options.getServerUrl() + "/metadata/" + appKey);
        }
        // activities are followed from now on, so that the parts built off this thread learn of the one in front
        LifecycleCallbackRegistry lifecycleRegistry = new LifecycleCallbackRegistry(context);
        // The caller returns before the initializer runs, so dataStore may still be null right
        // after setup.
        ThreadPools.serial.execute(new InitializerTask(new Initializer(context, appKey, urls, options.isDebug(), lifecycleRegistry)));
    }

    /** Hands the SDK's log lines to the monitor; with forward they go to it instead of logcat. */
    public static void setLogMonitor(LogMonitor monitor, boolean forward) {
        Logger.setLogMonitor(monitor, forward);
    }

    public static boolean isDisabled() {
        return disabled;
    }

    /** Stops the SDK: the data store stops recording and uploading. */
    public static void disable() {
        // Set first, so a concurrent setup sees the flag and stops.
        disabled = true;
        LiveConnection.stop();
        // getAndSet hands the store to exactly one caller, so two racing disable calls shut it
        // down only once. The session controller is shut down only when a store existed.
        DataStore store = dataStore.getAndSet(null);
        if (store != null) {
            store.shutdown();
            SessionController.getInstance().shutdown();
        }
        Analytics.stop();
    }

    /** Sets the customer user id and keeps it in the SDK's preferences for the next start. */
    public static void setCustomerUserId(String customerUserId) {
        // Before setup completes the id is neither set nor saved.
        DataStore store = dataStore.get();
        if (store != null) {
            store.setCustomerUserId(customerUserId);
            PrefsStore.getInstance().edit(store.appContext, new UserIdPersister(customerUserId));
        }
    }

    public static String getCustomerUserId() {
        DataStore store = dataStore.get();
        return store == null ? null : store.getCustomerUserId();
    }

    // Listeners given before setup too: the initializer hands them to the data store.
    static volatile OnExperimentRunListener runListener;
    /**
     * Each setter below writes its static field first and then forwards to the store if one
     * exists. A listener given before setup is therefore kept, and one given later reaches the
     * store at once.
     */
    static volatile OnTestRunListener testRunListener;
    static volatile OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write lists, so they can be copied while the app adds or removes listeners on other
     * threads. Adding the same listener twice gives two entries.
     */
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    static final List<MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        runListener = listener;
        DataStore store = dataStore.get();
        if (store != null) store.setExperimentRunListener(listener);
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        testRunListener = listener;
        DataStore store = dataStore.get();
        if (store != null) store.setTestRunListener(listener);
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
        DataStore store = dataStore.get();
        if (store != null) store.setEnrollmentListener(listener);
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
        DataStore store = dataStore.get();
        if (store != null) store.addProcessedListener(listener);
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
        DataStore store = dataStore.get();
        if (store != null) store.removeProcessedListener(listener);
    }

    public static void addMetadataStateChangedListener(MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
        DataStore store = dataStore.get();
        if (store != null) store.addMetadataListener(listener);
    }

    public static void removeMetadataStateChangedListener(MetadataStateChangedListener listener) {
        metadataListeners.remove(listener);
        DataStore store = dataStore.get();
        if (store != null) store.removeMetadataListener(listener);
    }

    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataState() {
        DataStore store = dataStore.get();
        // An empty set, not null, when there is no store.
        return store == null ? EnumSet.noneOf(ApptimizeMetadataStateFlags.class) : store.getMetadataStateFlags();
    }

    /** Tracks an event (a goal) by name. */
    public static void track(String eventName) {
        DataStore store = dataStore.get();
        // Events tracked while there is no store are dropped, not queued.
        if (store != null) store.trackSimpleEvent(eventName);
    }

    /** Tracks an event with a value (e.g. a purchase amount). */
    public static void track(String eventName, double value) {
        DataStore store = dataStore.get();
        if (store != null) store.recordMetricValue(eventName, value);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        DataStore store = dataStore.get();
        if (store != null) store.trackEventWithProps(eventName, properties);
    }

    public static void trackConversion(String eventName) {
        DataStore store = dataStore.get();
        if (store != null) store.recordConversion(eventName);
    }

    public static void incrementMetric(String metricName, double amount) {
        DataStore store = dataStore.get();
        if (store != null) store.incrementMetric(metricName, amount);
    }

    /** Uploads the pending results now (off the calling thread). */
    public static void sendResults() {
        final DataStore store = dataStore.get();
        // The store is read at call time; publishing runs on the background pool, so this returns
        // before the upload.
        if (store != null) ThreadPools.background.execute(store::publishPendingResults);
    }

    /** A user attribute for targeting; null clears it. */
    public static void setUserAttribute(String name, Object value) {
        DataStore store = dataStore.get();
        if (store != null) store.setSettingValue(SettingKey.USER_PROPERTIES, name, value);
    }

    public static Object getUserAttribute(String name) {
        DataStore store = dataStore.get();
        return store == null ? null : store.getSettingValue(SettingKey.USER_PROPERTIES, name);
    }

    public static void clearAllUserAttributes() {
        DataStore store = dataStore.get();
        if (store != null) store.clearSettingKey(SettingKey.USER_PROPERTIES);
    }

    /** Targeting settings of the app's own (the configuration map). */
    public static void setConfiguration(Map<String, Object> configuration) {
        DataStore store = dataStore.get();
        if (store != null) store.setConfiguration(configuration);
    }

    /** Puts the user in the test with this id (manual enrollment). */
    public static void enrollInTest(long testId) {
        DataStore store = dataStore.get();
        if (store != null) store.enrollTest(testId);
    }

    public static void unenrollFromTest(long testId) {
        DataStore store = dataStore.get();
        if (store != null) store.unenrollTest(testId);
    }

    public static void unenrollFromAllTests() {
        DataStore store = dataStore.get();
        if (store != null) store.unenrollAll();
    }

    /** The tests the user is in, by test name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        DataStore store = dataStore.get();
        // Null while there is no store, which callers must handle.
        return store == null ? null : store.getTestInfoMap();
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        DataStore store = dataStore.get();
        return store == null ? null : store.getInstantUpdateMap();
    }

    /** The value a variant gives this name, recording the run of its test; null if none. */
    static Object readValue(String name) {
        // value can only be non-null when store is non-null, so the activation below never
        // dereferences null. The test is activated only when a value is found.
        DataStore store = dataStore.get();
        VariableValue value = store == null ? null : store.getExperimentValue(name);
        if (value == null) return null;
        store.activateTestByKey(name);
        return value.getValue();
    }

    /** Runs the code block the user's variant names for this test, or the baseline. */
    public static void runTest(String testName, Runnable baseline, Map<String, Runnable> codeBlocks) {
        // String.valueOf turns a null value into "null", so with no value the lookup is for that
        // key and normally falls back to baseline. A value of "B" runs codeBlocks.get("B").
        // codeBlocks must be non-null.
        Runnable block = codeBlocks.get(String.valueOf(readValue(testName)));
        (block != null ? block : baseline).run();
    }

    public static boolean isFeatureFlagOn(String flagName) {
        // Only a Boolean true counts; the string "true" or a missing value gives false.
        return Boolean.TRUE.equals(readValue(flagName));
    }

    /** Disables the SDK because this device cannot run it; the reason is logged. */
    static void disableUnsupported(String reason) {
        // The reason is logged before disable runs.
        Logger.logTaggedWarning(TAG, reason);
        disable();
    }

    /** Disables the SDK because this user opted out. */
    static void disableOptedOut() {
        // Logged at info level, then the same permanent disable as above.
        Logger.logTaggedInfo(TAG, "User opted out; disabling");
        disable();
    }
}
