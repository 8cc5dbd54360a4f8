/*
 * Coordinates experiment state for one app: it holds the enrolled test IDs, settings, listeners
 * and collaborators, and routes each user action or server result to them. Incoming data goes
 * through StateManager (applyResponse, updateState, updateFromServer), which reports back through
 * applySnapshot, transitionSnapshots and the enrollment callbacks. Tracking calls record metrics
 * in DataSyncManager and events in EventLog, then ask ExperimentSyncManager to schedule a flush;
 * publishPendingResults later uploads both. Most state is guarded by the instance lock, while
 * listeners sit in AtomicReferences and copy-on-write lists so they can be swapped without it.
 * Once shutdown sets the volatile stopped flag, the guarded public entry points return early.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Stores and manages experiment data and snapshots for the Apptimize library.
 */
public class DataStore {

    /**
     * Decoded text table filled once by the static initializer; members read entries by index for
     * log messages, map keys and event names, so the array order must match every index used
     * below.
     */
    private static final String[] STRINGS;
    static final String TAG;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is decoded here, before TAG is set and before any instance exists, so
            // every STRINGS lookup in the class sees decoded text.
            STRINGS[i] = decode(encoded[i]);
        }
        // TAG is the class's simple name and is the tag passed to every Logger call in this class.
        TAG = DataStore.class.getSimpleName();
    }

    /**
     * Reverses the XOR applied to the stored strings, cycling through five key values.
     */
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input string is left as it is and a new
        // interned string is returned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the character's position, cycling through five values: for
            // example index 7 gives 7 % 5 = 2, so key 29, and index 10 starts the cycle again with
            // 124.
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 99;
                    break;
            }
            // XOR with the same key is its own inverse, so applying it once restores each
            // character; an empty input gives an empty result.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance, which keeps the static table
        // from holding duplicates.
        return new String(chars).intern();
    }

    /**
     * The Android context handed in by the caller; helper tasks created with this DataStore read
     * it through this package-visible field.
     */
    final Context appContext;
    /**
     * User data object
     */
    private final UserInfo userInfo;

    /*== Collaborators ==*/
    private final SettingsStore settingsStore;
    /**
     * Boolean attributes exposed through getBoolFlags and handed to StateManager at construction.
     */
    private final AttributeStore boolFlags;
    /**
     * Registers a ComponentChangeListener in the constructor, and supplies both a post-processing
     * task and the component sets used in evaluations.
     */
    private final ComponentRegistry componentRegistry;
    /**
     * Exposure history: trackEvent is fed each applied snapshot, shouldTrack decides whether a run
     * is sticky, and getExposures supplies first-participation times for ApptimizeTestInfo.
     */
    private final ExposureTracker enrollmentHistory;
    private final AttributeSource customAttributes;
    /**
     * Holds metric values for the current state; getState is read before each update request and
     * upload, and applyState is called only after an upload returns a response.
     */
    private final DataSyncManager metricsRecorder;
    /**
     * Event log shared with helper tasks; it receives tracked events, session starts and
     * enrollment records, and hands back pending events for upload.
     */
    final EventLog eventLogger;

    /*== Configuration ==*/
    private final ValueSource apptimizeConfig;
    /**
     * Application key returned by getAppKey and copied into every ApptimizeTestInfo and
     * instant-update info built here.
     */
    private final String environmentKey;
    /**
     * Changed only through setCustomerUserId, which also unenrolls and clears user-scoped settings
     * before switching.
     */
    private String customerUserId;

    /**
     * Owns the current snapshot and payload; most reads in this class go through it rather than
     * through snapshotStore.
     */
    private final StateManager snapshotManager;
    /**
     * Receives flush, upload and shutdown requests; it is attached to this DataStore in the
     * constructor, after snapshotManager exists.
     */
    final ExperimentSyncManager updateHandler;

    /**
     * Built in the constructor; adjustPendingCount posts deltas to it whenever the service manager
     * is not running.
     */
    private EventCounter eventCounter;
    /**
     * Running total of pending operations reported through adjustPendingCount; reaching zero
     * releases the snapshot manager's reference.
     */
    private int pendingCount = 0;
    /**
     * Whether this datastore has been stopped
     */
    volatile boolean stopped = false;

    /**
     * Persisted store whose payload holds the enrolled test IDs and user info; updateEnrolledIds
     * and updateUserInfo rewrite it through copy-with methods.
     */
    private final StateStore snapshotStore;

    /*== Listeners ==*/
    /**
     * Listener for experiment run notifications.
     */
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener = new AtomicReference<>();

    /**
     * Listener for test run notifications.
     */
    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener = new AtomicReference<>();
    /**
     * Listener for enrollment changed notifications.
     */
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentListener = new AtomicReference<>();

    /**
     * Copy-on-write so listeners can be added while another thread iterates, without taking the
     * instance lock.
     */
    final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners for experiment processed events.
     */
    private final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Listeners for metadata state changes.
     */
    final List<Apptimize.MetadataStateChangedListener> metadataStateListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Listeners notified of value accesses and tracked events.
     */
    private final List<ChangeListener> changeListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Started in the constructor and used by dispatchRunEvent to publish sticky run reports.
     */
    Notifier notifier;
    /**
     * When true, a sticky test run also reports the assignment to the external trackers.
     */
    private final boolean autoPublish;
    /**
     * Passed on with every update request so StateManager can skip network calls.
     */
    private boolean suppressNetwork;

    /**
     * External trackers that receive test assignments.
     */
    private List<ExternalTracker> experimentHandlers;
    /**
     * Single queue for recordEventAsync; tasks are handed to a SerialExecutor built over
     * ThreadPools.serial.
     */
    private final SerialExecutor backgroundQueue;

    /**
     * Supplies the current session object, whose allowed event types and tracker names steer
     * tracking and external reporting.
     */
    private IdStore sessionConfig;
    /**
     * Debugging mode
     */
    final boolean debugMode;

    /**
     * Cached result of getTestInfoMap; null means it must be rebuilt, and resetCaches sets it back
     * to null whenever enrollments or snapshots change.
     */
    private AtomicReference<Map<String, ApptimizeTestInfo>> testInfoCache =
            new AtomicReference<>();
    /**
     * Cached result of getInstantUpdateMap, cleared together with testInfoCache by resetCaches.
     */
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> instantUpdateCache =
            new AtomicReference<>();
    /**
     * Null until the first applySnapshot; while null, trackEventWithType tracks every type and
     * tells the event log the event came before a session.
     */
    private Set<TrackedEvent> allowedEventTypes = null;

    /**
     * Tracks most recent metadata state
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataFlags =
            new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));

    /**
     * Test IDs already handled since the last snapshot was applied.
     */
    private final Set<Long> pendingEnrollments = new HashSet<>();

    /**
     * Application configuration kept for its service manager, which adjustPendingCount and
     * shutdown consult.
     */
    private final AppConfig serviceLocator;
    /**
     * Initial update task; it is run and cleared in the constructor unless forceSync defers it, in
     * which case runPendingTask decides later.
     */
    private BaseTask pendingTask;
    /**
     * Live set of enrolled test IDs, mutated by enrollTest, unenrollTest and unenrollAll and
     * written back to snapshotStore by updateEnrolledIds.
     */
    private final Set<Long> enrolledTestIds;

    /**
     * The main datastore for experiment management and metric storage for a particular app.
     *
     * @param snapshotStore                The store that contains the persisted snapshot
     * @param eventLogger                  The recorder of pending events
     * @param customAttributes             The source of custom attributes
     * @param metricsRecorder              The recorder of metrics for the current snapshot
     * @param settingsStore                The settings store
     * @param boolFlags                    Flags used in evaluations.
     * @param componentRegistry            Component sets used in evaluations.
     * @param enrollmentHistory            The history of test enrollments
     * @param experimentRunListener        Notified of running experiments
     * @param testRunListener              Notified of test runs
     * @param enrollmentListener           Notified of test enrollment changes
     * @param experimentsProcessedListener Notified when experiments are processed
     * @param metadataStateListeners       Notified of metadata state changes
     * @param apptimizeConfig              Configuration values
     * @param instanceKey                  Passed on to the state manager
     * @param environmentKey               The key identifying the application.
     * @param customerUserId               The (optional) customer user ID.
     * @param cachedSettings               Initial settings for the configuration source
     * @param savedSettings                Initial settings for the saved configuration source
     * @param snapshotFactory              Loads and saves snapshots.
     * @param cacheFactory                 Loads and saves snapshot caches.
     * @param postProcessingTaskRunner     Runs tasks after snapshot processing.
     * @param updateHandler                State update manager.
     * @param appContext                   Android app Context
     * @param debugMode                    True if in debugging mode.
     * @param autoPublish                  True if test assignments are reported to external trackers.
     * @param suppressNetwork              True if network requests should be suppressed
     * @param forceSync                    When true and a snapshot is already stored, the initial update is deferred
     */
    public DataStore(final StateStore snapshotStore,
                     final EventLog eventLogger,
                     final AttributeSource customAttributes,
                     final DataSyncManager metricsRecorder,
                     final SettingsStore settingsStore,
                     final AttributeStore boolFlags,
                     final ComponentRegistry componentRegistry,
                     final ExposureTracker enrollmentHistory,
                     final Apptimize.OnExperimentRunListener experimentRunListener,
                     final Apptimize.OnTestRunListener testRunListener,
                     final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                     final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListener,
                     final List<Apptimize.MetadataStateChangedListener> metadataStateListeners,
                     final ValueSource apptimizeConfig,
                     final String instanceKey,
                     final String environmentKey,
                     final String customerUserId,
                     final Map<String, Object> cachedSettings,
                     final Map<String, Object> savedSettings,
                     final StoreFactory snapshotFactory,
                     final StoreFactory cacheFactory,
                     final TaskRunner postProcessingTaskRunner,
                     final ExperimentSyncManager updateHandler,
                     final Context appContext,
                     final AppConfig appConfig,
                     final IdStore sessionConfig,
                     final boolean debugMode,
                     final boolean autoPublish,
                     final boolean suppressNetwork,
                     final boolean forceSync) {
        final int flag = RuntimeFlags.flag;
        // User info comes from the app config rather than a parameter; updateUserInfo later copies
        // its ID and details into the persisted payload.
        this.userInfo = appConfig.getUserInfo();

        // Assign objects.
        this.snapshotStore = snapshotStore;
        this.eventLogger = eventLogger;
        this.customAttributes = customAttributes;
        this.metricsRecorder = metricsRecorder;
        this.settingsStore = settingsStore;
        this.boolFlags = boolFlags;
        this.componentRegistry = componentRegistry;
        this.enrollmentHistory = enrollmentHistory;
        this.apptimizeConfig = apptimizeConfig;
        this.environmentKey = environmentKey;
        this.customerUserId = customerUserId;
        this.updateHandler = updateHandler;
        this.appContext = appContext;
        this.serviceLocator = appConfig;

        // Store the initial listeners.
        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(testRunListener);
        this.enrollmentListener.set(enrollmentListener);

        if (experimentsProcessedListener != null) {
            // Null lists are accepted and leave the listener list empty; the given list's elements
            // are copied in, not the list itself.
            this.experimentsProcessedListeners.addAll(experimentsProcessedListener);
        }

        if (metadataStateListeners != null) {
            this.metadataStateListeners.addAll(metadataStateListeners);
        }

        this.debugMode = debugMode;
        this.sessionConfig = sessionConfig;
        this.autoPublish = autoPublish;
        this.suppressNetwork = suppressNetwork;
        // The background queue, tracker list and notifier are created before the state manager,
        // and the notifier is started at once so sticky runs reported later have somewhere to go.
        this.backgroundQueue = new SerialExecutor(ThreadPools.serial);
        this.experimentHandlers = new ExternalTrackerList(this);
        this.notifier = new Notifier(this);
        notifier.start();
        // Create a counter that reports pending counts back through reflection.
        try {
            // The counter is told which method receives pending-count updates, looked up by
            // reflection on this class with an Integer parameter.
            this.eventCounter = new EventCounterBuilder(this)
                    .withMethod(STRINGS[1], DataStore.class.getDeclaredMethod("", Integer.class))
                    .build(appConfig.getServiceManager());
        } catch (NoSuchMethodException e) {
            Logger.logTaggedErrorThrowable(TAG, STRINGS[3], e);
            // If the method lookup fails, the error is logged and a counter without that callback
            // is built instead, so construction still completes.
            this.eventCounter = new EventCounterBuilder(this).build(appConfig.getServiceManager());
        }

        // Component changes are reported back to this DataStore through a listener registered
        // before any snapshot is processed.
        componentRegistry.addListener(new ComponentChangeListener(this));

        // Tasks run after snapshot processing.
        final List postProcessingTasks = new ArrayList<>();
        // Post-processing tasks run in this order: session configuration, then the component
        // registry's task, then the caller's runner.
        postProcessingTasks.add(new SessionConfigTask(sessionConfig));
        postProcessingTasks.add(componentRegistry.getPostProcessingTask());
        postProcessingTasks.add(postProcessingTaskRunner);

        // The state manager receives this DataStore as its callback target, so it must be
        // constructed after the listeners and collaborators above are in place.
        this.snapshotManager = new StateManager(snapshotStore,
                snapshotFactory, cacheFactory,
                postProcessingTasks, this,
                sessionConfig, boolFlags,
                environmentKey, customerUserId, instanceKey,
                appConfig, componentRegistry.getComponents());

        // Attaching the update handler and adding the snapshot listener come after the state
        // manager exists, because both rely on it.
        updateHandler.attach(this);
        this.snapshotManager.addListener(new SnapshotChangeListener(this));
        // Initialize test descriptors.
        if (settingsStore.update(SettingKey.CONFIGURATION, cachedSettings) ||
                settingsStore.update(SettingKey.SAVED_CONFIGURATION, savedSettings)) {
            // Only when the settings update reports a change are enrollments recorded; with the
            // short-circuit OR, the saved configuration update runs only if the configuration
            // update returned false.
            final List<TestDescriptor> testDescriptors = new LinkedList<>();
            for (long testId : getEnrolledTestIds()) {
                testDescriptors.add(buildTestDescriptor(testId));
                if (flag == 0) {
                    continue;
                }
                BaseTask.toggled = !BaseTask.toggled;
                break;
            }
            // Enrolled IDs here come from the state manager, not from the enrolledTestIds field,
            // which is not assigned yet at this point.
            this.eventLogger.recordEnrollments(getEnrolledTestIds(), testDescriptors);
        }
        this.pendingTask = new InitialUpdateTask(this);

        // Restore enrolled test IDs (if available).
        final ConfigPayload snapshot = snapshotStore.getPayload();

        if (snapshot != null) {
            // A persisted payload restores the previous enrolled test IDs; without one the set
            // starts empty.
            this.enrolledTestIds = snapshot.getEnrolledTestIds();
            Logger.logTaggedInfo(TAG, STRINGS[2] + this.enrolledTestIds.toString());
        } else {
            this.enrolledTestIds = new HashSet<>();
        }

        // The initial update runs now unless forceSync is set and a snapshot already exists; in
        // that case it stays pending for runPendingTask.
        if (!forceSync || snapshot == null) {
            this.pendingTask.run();
            this.pendingTask = null;
        }
    }

    /**
     * Runs the deferred initial update at most once; if a snapshot is already current, the task is
     * dropped without running.
     */
    public synchronized void runPendingTask()
    {
        if (null != getSnapshot()) {
            this.pendingTask = null;
            return;
        }
        if (null != this.pendingTask)
        {
            this.pendingTask.run();
            this.pendingTask = null;
        }
    }

    /**
     * Unenrolls from the tests of the given snapshot because the customer user ID changed.
     */
    private void unenrollOnUserChange(final StateSnapshot oldStateSnapshot) {
        // Sends a CUSTOMER_USER_ID_CHANGED unenrollment for each variant of the old snapshot's
        // labels; a null snapshot means there is nothing to report.
        final int flag = RuntimeFlags.flag;
        if (oldStateSnapshot == null) {
            // No snapshot, nothing to do.
            return;
        }

        for (final TestVariant staged : oldStateSnapshot.getVariants(oldStateSnapshot.getLabelIds())) {
            this.unenrollWithReason(
                    staged,
                    Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Compares the given StateSnapshots and handles the enrollment changes between them.
     *
     * @param fromStateSnapshot The previous StateSnapshot.
     * @param toStateSnapshot   The next StateSnapshot.
     */
    void transitionSnapshots(StateSnapshot fromStateSnapshot,
                                     final StateSnapshot toStateSnapshot) {
        // StateSnapshot.compare walks the differences and the EnrollmentChangeHandler calls back
        // into this class; passing null as the previous snapshot, as setCustomerUserId does,
        // reports the target's enrollments as changes.
        StateSnapshot.compare(fromStateSnapshot, toStateSnapshot, new EnrollmentChangeHandler(this));
    }

    /**
     * Requests an update that persists the current enrollments.
     */
    final synchronized void persistEnrollments() {
        // Persists enrollments by running a full update request whose completion task does no
        // extra work.
        this.requestUpdate(new EmptyTask(this));
    }

    /**
     * Requests a state update and runs the given subtask once it completes.
     */
    synchronized void requestUpdate(final BaseTask subtask) {
        // The metrics state is captured once and passed both to the state manager and to the
        // result handler, so both see the same payload.
        final ExperimentSet payload = this.metricsRecorder.getState();

        // The live enrolledTestIds set is handed over, together with a fresh evaluation context
        // built under this lock.
        this.snapshotManager.applyResponse(
                payload,
                this.enrolledTestIds,
                this.suppressNetwork,
                this.createEvaluationContext(),
                new UpdateResultHandler(this, payload, subtask));
    }

    /**
     * Records the current snapshot in the exposure history and flushes right away when the payload
     * is newer than the last recorded version or events are waiting; for example payload version 5
     * against last version 4 flushes.
     */
    synchronized void processUpdate(final ExperimentSet payload) {
        Logger.logDebug(TAG, STRINGS[10]);
        StateSnapshot currentSnapshot = this.getSnapshot();
        if (currentSnapshot != null) {
            this.enrollmentHistory.trackEvent(currentSnapshot);
        }
        // Flush if the payload is newer or events are pending.
        if (payload.getVersion() > this.metricsRecorder.getLastVersion() ||
                this.eventLogger.hasPendingEvents()) {
            this.updateHandler.flushNow();
        }
    }

    /**
     * Forwards an event to the state manager with the current metrics, enrollments and evaluation
     * context; it returns without action once stopped.
     */
    synchronized void recordEvent(final ServerConfig recorder,
                                  final String eventInfo,
                                  final String data,
                                  final boolean newSession) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        this.snapshotManager.updateState(
                recorder,
                eventInfo,
                data,
                newSession,
                this.metricsRecorder.getState(),
                this.enrolledTestIds,
                this.suppressNetwork,
                this.createEvaluationContext(),
                null);
    }

    void recordEventAsync(final ServerConfig queue, final String event, final String value, final boolean newSession) {
        // Runs the same event recording later on the background queue, so the caller does not wait
        // for the instance lock.
        this.backgroundQueue.execute(new MetadataFetchTask(this, queue, event, value, newSession));
    }

    /**
     * Like recordEvent, but the state manager's server update path is used and the given task is
     * passed as its callback.
     */
    public synchronized void recordEventWithCallback(final ServerConfig parser,
                                                     final String eventInfo,
                                                     final String data,
                                                     final BaseTask callback) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        this.snapshotManager.updateFromServer(
                parser,
                eventInfo,
                data,
                this.metricsRecorder.getState(),
                this.enrolledTestIds,
                this.suppressNetwork,
                this.createEvaluationContext(),
                callback);
    }

    public synchronized void recordEventDirect(final ServerConfig recorder) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Hands the recorder straight to the state manager without metrics or evaluation context.
        this.snapshotManager.track(recorder);
    }

    public synchronized void flushEvents() {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Despite its name, this asks the state manager to revert to its initial state.
        this.snapshotManager.revertToInitialState();
    }

    /**
     * Applies a processed snapshot: starts the session, records enrollments and notifies listeners.
     */
    synchronized void applySnapshot(final boolean isActiveNow, final ExperimentSet payload) {
        // Called with the lock held after a snapshot has been processed; steps run in order so
        // allowed event types are set before the new session begins.
        final int flag = RuntimeFlags.flag;
        // Allowed event types are refreshed from the current session and pushed to the event log,
        // ending the before-session mode of trackEventWithType.
        this.allowedEventTypes = this.sessionConfig.getCurrent().getAllowedEventTypes();
        this.eventLogger.setAllowedEventTypes(this.allowedEventTypes);
        // Clearing the handled set lets each test record one run again under the new snapshot.
        this.pendingEnrollments.clear();

        final List<TestDescriptor> testDescriptors = new LinkedList<>();
        for (long testId : getEnrolledTestIds()) {
            testDescriptors.add(buildTestDescriptor(testId));
            if (flag != 0) {
                break;
            }
        }

        // An active-now snapshot starts the session with version -1; otherwise the current
        // payload's config version is used.
        if (isActiveNow) {
            this.eventLogger.beginSession(
                    -1,
                    this.getEnrolledTestIds(),
                    testDescriptors);
        } else {
            this.eventLogger.beginSession(
                    this.getCurrentSnapshot().getConfig().getVersion(),
                    this.getEnrolledTestIds(), testDescriptors);
        }

        // The exposure history and metric store are updated after the session starts, so the new
        // session includes them.
        this.enrollmentHistory.trackEvent(this.getSnapshot());
        this.metricsRecorder.update(payload.getExperiments(), payload.getItems());

        Map<String, Object> generalSettings;
        try {
            // A failure reading configuration values is logged and treated as an empty map, so
            // snapshot application continues.
            generalSettings = this.apptimizeConfig.getAllValues();
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(TAG, STRINGS[49], e);
            generalSettings = new HashMap<>();
        }
        // Enrollments are recorded again only when the general settings actually changed.
        if (this.settingsStore.update(SettingKey.GENERAL, generalSettings)) {
            this.eventLogger.recordEnrollments(
                    this.getEnrolledTestIds(),
                    testDescriptors);
        }

        this.updateHandler.scheduleFlush();

        // Background hooks are submitted and processed listeners notified last, after all state
        // above is in place.
        this.scheduleBackgroundWork();
        this.notifyExperimentsProcessed();
    }

    final void scheduleBackgroundWork() {
        // Runs a HookDispatchTask on the shared background pool rather than the serial queue.
        ThreadPools.background.submit(new HookDispatchTask(this));
    }

    /**
     * Clears both info caches before listeners run, so listeners reading test info see the new
     * snapshot.
     */
    final void notifyExperimentsProcessed() {
        Logger.logTaggedDebug(TAG, STRINGS[18]);
        this.resetCaches();
        // The listener list is copied so later additions or removals do not change this
        // notification.
        final List<Apptimize.OnExperimentsProcessedListener> listeners =
                new CopyOnWriteArrayList<>(
                        this.experimentsProcessedListeners);
        ErrorReporter.runGuarded(
                new ProcessedNotificationTask(this,
                        listeners));
    }

    void notifyProcessedListeners(final List<Apptimize.OnExperimentsProcessedListener> listeners) {
        Logger.logTaggedDebug(TAG, STRINGS[54]);
        // Delivery to the processed listeners is posted to the main thread.
        AppInfoUtil.postToMain(
                new ProcessedListenersNotifier(this, listeners));
    }

    /**
     * Converts internal state flags to public flags and notifies metadata listeners only if the
     * result changed.
     */
    public void updateMetadataState(final EnumSet<StateFlag> internalFlags) {
        this.publishMetadataState(computeMetadataStateFlags(internalFlags));
    }

    public void setRefreshing(boolean isRefreshing) {
        notifyRefreshing(isRefreshing);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        // Reads the flags from the shared SessionController rather than from this instance.
        return computeMetadataStateFlags(SessionController.getInstance().getStateFlags());
    }

    /**
     * Builds public flags from snapshot presence and internal flags; for example a snapshot plus
     * DOWNLOADING without STALE gives AVAILABLE, REFRESHING and UP_TO_DATE, while no snapshot and
     * only STALE gives an empty set.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> computeMetadataStateFlags(
            final EnumSet<StateFlag> internalFlags) {
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> outFlags =
                EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (this.getSnapshot() != null) {
            outFlags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }

        if (internalFlags.contains(StateFlag.DOWNLOADING) ||
                internalFlags.contains(StateFlag.PROCESSING) ||
                internalFlags.contains(StateFlag.LOADING)) {
            // Any one of downloading, processing or loading counts as refreshing.
            outFlags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }

        if (!internalFlags.contains(StateFlag.STALE)) {
            outFlags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }
        return outFlags;
    }

    private void publishMetadataState(final EnumSet<Apptimize.ApptimizeMetadataStateFlags> newFlags) {
        // getAndSet swaps the stored flags atomically, so concurrent callers each compare against
        // the value they replaced; the field starts as an empty set, so publishing an empty set
        // first posts nothing.
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> oldFlags = this.metadataFlags.getAndSet(newFlags);
        if (oldFlags.equals(newFlags)) {
            return;
        }

        AppInfoUtil.postToMain(
                new MetadataStateTask(this, newFlags));
    }

    private void notifyRefreshing(final boolean isRefreshing) {
        // Refresh notifications are posted on every call, with no comparison against earlier
        // values.
        AppInfoUtil.postToMain(
                new ForegroundMetadataTask(this, isRefreshing));
    }

    /**
     * Reports an unenrollment to the enrollment listener.
     */
    void unenrollWithReason(final TestVariant staged,
                                    final Apptimize.UnenrollmentReason unenrollmentReason) {
        // Caches are cleared first so the listener notification and later reads see the changed
        // enrollment.
        this.resetCaches();
        // The listener is read once here, so a concurrent setEnrollmentListener affects only later
        // notifications.
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListener = this.enrollmentListener.get();
        ErrorReporter.runGuarded(
                new UnenrollNotifyTask(this, enrollmentListener, staged, unenrollmentReason));
    }

    void notifyUnenrolled(final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                                  final TestVariant staged,
                                  final Apptimize.UnenrollmentReason unenrollmentReason) {
        // Test info is built only when a listener exists, then delivered on the main thread.
        if (enrollmentListener != null) {
            final ApptimizeTestInfo testInfo = this.buildTestInfo(staged);
            AppInfoUtil.postToMain(
                    new UnenrollmentNotifier(this,
                            enrollmentListener, testInfo, unenrollmentReason));
        }
    }

    /**
     * Reports an enrollment to the enrollment listener.
     */
    void onTestEnrolled(final TestVariant staged) {
        // Same order as unenrollWithReason: clear caches, read the listener once, then run the
        // notification guarded.
        this.resetCaches();
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListener = this.enrollmentListener.get();
        ErrorReporter.runGuarded(
                new EnrollmentNotifyTask(this, enrollmentListener, staged));
    }

    void notifyEnrolledListener(final Apptimize.OnTestEnrollmentChangedListener enrollmentListener, final TestVariant staged) {
        // Notify enrollment listeners.
        if (enrollmentListener != null) {
            final ApptimizeTestInfo testInfo = this.buildTestInfo(staged);
            AppInfoUtil.postToMain(
                    new EnrollmentNotifier(this, enrollmentListener, testInfo));
        }
    }

    /**
     * Returns the session object under the lock, as other tasks reach it through this method.
     */
    synchronized Object getCurrentSession() {
        return this.sessionConfig.getCurrent();
    }

    /**
     * Creates an EvaluationContext from the current settings.
     */
    synchronized EvaluationContext createEvaluationContext() {
        // Snapshot version falls back to 0 when no payload is current; settings, flags, attributes
        // and component sets are read under the same lock.
        return new EvaluationContext(
                this.apptimizeConfig,
                this.getSettingsMap(),
                this.getAllSettings(),
                this.getBoolFlags(),
                this.getCustomAttributes(),
                this.getComponentSets(),
                this.sessionConfig.getCurrent(),
                this.getCurrentSnapshot() != null ? this.getCurrentSnapshot().getConfig().getVersion() : 0);
    }

    /**
     * Adds the given test ID to the enrolled tests and persists the change.
     *
     * @param testId The test ID to enroll.
     */
    public synchronized void enrollTest(final Long testId) {
        // Enrollment changes are ignored after shutdown.
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // The ID is added to the live set first, then an update request is made with it, and only
        // then is the set written to the persisted payload.
        this.enrolledTestIds.add(testId);
        this.persistEnrollments();
        this.updateEnrolledIds();
    }

    /**
     * Removes the given test ID from the enrolled tests and persists the change.
     *
     * @param testId The test ID to unenroll.
     */
    public synchronized void unenrollTest(final Long testId) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Removing an ID that is not enrolled still triggers the update and persistence steps.
        this.enrolledTestIds.remove(testId);
        this.persistEnrollments();
        this.updateEnrolledIds();
    }

    /**
     * Removes all enrolled tests and persists the change.
     */
    public synchronized void unenrollAll() {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Clears every enrolled ID, then persists the empty set the same way as enrollTest.
        this.enrolledTestIds.clear();
        this.persistEnrollments();
        this.updateEnrolledIds();
    }

    /**
     * Adds the given state listener.
     *
     * @param actionListeners The listener.
     */
    public void addStateListener(final StateListener actionListeners) {
        // Listeners are appended without a duplicate check, so adding one twice registers it
        // twice.
        this.stateListeners.add(actionListeners);
    }

    /**
     * Adds a listener for value accesses and tracked events.
     *
     * @param listener The listener.
     */
    public void addChangeListener(final ChangeListener listener) {
        // Change listeners receive test accesses and tracked events from several methods, not only
        // under the lock.
        this.changeListeners.add(listener);
    }

    /**
     * Stores the enrolled test IDs in the persisted snapshot.
     */
    public synchronized void updateEnrolledIds() {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Rewrites the persisted payload with the live enrolled set; with no stored payload the
        // error is logged and nothing is saved.
        final ConfigPayload oldSnapshot = this.snapshotStore.getPayload();

        if (oldSnapshot == null) {
            Logger.logError(TAG, STRINGS[4]);
        } else {
            final ConfigPayload newSnapshot = oldSnapshot.withEnrolledTestIds(this.enrolledTestIds);

            this.snapshotStore.setPayload(newSnapshot);
        }
    }

    /**
     * Stores the current user info in the persisted snapshot.
     */
    public synchronized void updateUserInfo() {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Copies the user's ID and details into the persisted payload; a missing payload is logged
        // and skipped, as in updateEnrolledIds.
        final ConfigPayload oldSnapshot = this.snapshotStore.getPayload();

        if (oldSnapshot == null) {
            Logger.logError(TAG, STRINGS[25]);
        } else {
            final ConfigPayload newSnapshot = oldSnapshot.withUserInfo(this.userInfo.getId(), this.userInfo.getDetails());

            this.snapshotStore.setPayload(newSnapshot);
        }
    }

    /**
     * Gets the ID of the persisted ConfigPayload.
     */
    public Long getSnapshotId() {
        // Returns null when no payload has been persisted.
        ConfigPayload snapshot = snapshotStore.getPayload();
        return snapshot != null ? snapshot.getId() : null;
    }

    /**
     * Updates the count of pending operations.
     */
    private void adjustPendingCount(Integer delta) {
        // Deltas are logged before anything else so every call is visible.
        Logger.logUnrecordedDebug(TAG, STRINGS[61] + delta);
        // While the service manager is not running, the delta is forwarded through the event
        // counter instead of changing the local count.
        if (!serviceLocator.getServiceManager().isServiceRunning()) {
            this.eventCounter.post(STRINGS[60], delta);
            return;
        }
        // With the service running, deltas add up: for example +1, +1, -1 reaches 1 and a final -1
        // reaches 0, which releases the reference.
        this.pendingCount += delta;
        Logger.logUnrecordedDebug(TAG, STRINGS[62] + pendingCount);
        if (this.pendingCount == 0) {
            // The release itself runs under the instance lock, as the state manager is otherwise
            // touched only while it is held.
            synchronized (this) {
                this.snapshotManager.releaseRef();
            }
        }
    }

    public void registerCallback(PendingCountSource source) {
        // The source is given a callback bound to this DataStore, through which pending counts
        // come back.
        source.setCallback(new PendingCountCallback(this));
    }

    public void addEvents(List<ExperimentRule> rules) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }
        // Rules go straight to the event log; this method does not take the instance lock.
        eventLogger.addRules(rules);
    }

    public void removeEvents(List<ExperimentRule> rules) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }
        eventLogger.removeRules(rules);
    }

    /**
     * Get the value entry associated with a value name.
     */
    public VariableValue getExperimentValue(String name) {
        // After shutdown every lookup returns null.
        if (this.stopped) {
            // No action if shutdown
            return null;
        }
        Long ID = null;
        try {
            synchronized (this) {
                StateSnapshot snapshot = this.getSnapshot();
                if (snapshot != null) {
                    // The test ID is taken before any early return so the finally block can report
                    // the access.
                    ID = snapshot.getTestIds().get(name);
                    // Active values win; a name with no active value falls back to the snapshot's
                    // full value map.
                    VariableValue active = snapshot.getActiveValues().get(name);
                    if (active != null) {
                        return active;
                    }
                    VariableValue value = snapshot.getAllValues().get(name);
                    if (value != null) {
                        // A found but inactive value is only logged, with a different message for
                        // legacy values, and is still returned.
                        if (value instanceof LegacyValue) {
                            Logger.logTaggedDebug(TAG, STRINGS[7] + ValueBase.formatName(name) + STRINGS[8]);
                        } else {
                            Logger.logTaggedDebug(TAG, STRINGS[9] + ValueBase.formatName(name) + STRINGS[6]);
                        }
                    }
                    return value;
                }
                return null;
            }
        } finally {
            // Access is reported outside the lock; when no snapshot exists or the name maps to no
            // test, the ID stays null and no listener is called.
            if (ID != null) {
                notifyTestAccessed(ID);
            }
        }
    }

    private void notifyTestAccessed(final long ID) {
        final int flag = RuntimeFlags.flag;
        // Listeners are called on the calling thread, in registration order.
        for (final ChangeListener al : this.changeListeners) {
            al.onTestAccessed(ID);
            if (flag != 0) {
                break;
            }
        }
    }

    private void notifyEventTracked(final String name, final TrackedEvent type, final Map<String, Object> params) {
        final int flag = RuntimeFlags.flag;
        for (final ChangeListener al : this.changeListeners) {
            al.onEventTracked(name, type, params);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Notifies the run listeners about a test run.
     */
    private void notifyRunListeners(final Long ID, final boolean isSticky) {
        // Both listeners are read once before the guarded task runs, so later setter calls do not
        // change this notification.
        final Apptimize.OnExperimentRunListener runListener = this.experimentRunListener.get();
        final Apptimize.OnTestRunListener testRunListener = this.testRunListener.get();
        ErrorReporter.runGuarded(
                new TestRunTask(this, runListener, testRunListener, ID, isSticky));
    }

    /**
     * Resolves the variant and test info under the lock, then posts listener calls outside it; a
     * missing snapshot ends the call with no notification.
     */
    void dispatchRunEvent(final Apptimize.OnExperimentRunListener runListener, final Apptimize.OnTestRunListener testRunListener, final Long ID, final boolean isSticky) {
        TestVariant staged = null;
        ApptimizeTestInfo testInfo = null;

        synchronized (this) {
            final StateSnapshot stateSnapshot = this.getSnapshot();

            if (stateSnapshot == null) {
                return;
            }

            final BaseConfig config = stateSnapshot.getPayload().getConfig();

            // Only ServerConfig payloads carry variants; for other configs nothing is reported.
            if (config instanceof ServerConfig) {
                staged = ((ServerConfig) config).getVariant(ID);
                testInfo = this.buildTestInfo(staged);
                // A sticky run reports the assignment to external trackers when autoPublish is on,
                // and publishes two reports built from the same info, one for each boolean value.
                if (isSticky) {
                    if (this.autoPublish) {
                        this.reportTestAssignments(staged);
                    }

                    final Set results = new HashSet<>();
                    results.add(Notifier.createReport(testInfo, false));
                    results.add(Notifier.createReport(testInfo, true));

                    this.notifier.publish(results);
                }
                if (RuntimeFlags.flag != 0) {
                    staged = null;
                    testInfo = null;
                }
            }
        }
        // The run listener is notified only with a resolved variant, and the test-run listener
        // only with built test info; both are posted to the main thread.
        if (staged != null) {
            LogWriter.log(
                    STRINGS[67] + isSticky +
                            STRINGS[66] +
                            (runListener != null ? STRINGS[65] : STRINGS[64]) +
                            " " + staged.getTestId() + "" + staged.getTestName() + "" + staged.getVariantName());

            // Notify run listener.
            if (runListener != null) {
                AppInfoUtil.postToMain(
                        new ExperimentRunTask(this, runListener, staged, isSticky));
            }
        }
        if (testInfo != null && testRunListener != null) {
            // Notify test run listener.
            AppInfoUtil.postToMain(
                    new TestRunNotifyTask(this, testRunListener, testInfo, isSticky));
        }
    }

    /**
     * Records a run of the test that contains the given value name, if that value is active.
     *
     * @param experimentName The value name.
     */
    public synchronized void activateTestByKey(String experimentName) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Caches are cleared before the checks, so they are reset even when no run is recorded.
        this.resetCaches();
        final StateSnapshot snapshot = this.getSnapshot();

        if (snapshot == null) {
            return;
        }

        // The value name maps to a test ID through the snapshot; an unknown name, an unknown
        // variant or an inactive value ends the call here.
        final Long ID = snapshot.getTestIds().get(experimentName);
        if (ID == null) {
            return;
        }

        final TestVariant staged = this.getTestEnrollment(ID);
        if (staged == null) {
            return;
        }

        if (!snapshot.getActiveValues().containsKey(experimentName)) {
            // No further action if the value is not active in this snapshot.
            return;
        }

        // Stickiness is decided from the exposure history before the duplicate check.
        final boolean isSticky = this.enrollmentHistory.shouldTrack(ID, staged.getPhase());

        // Set.add returns false for an ID already handled since the last snapshot, so each test
        // records one run per snapshot.
        if (!this.pendingEnrollments.add(ID)) {
            // Already handled since the last snapshot.
            return;
        }

        if (LogWriter.output != null) {
            LogWriter.log(STRINGS[59] + ID + "" + staged.getTestName() + "" + staged.getVariantName());
        }

        // The test's stored record is removed before the run is logged, listeners notified, the
        // phase stored and a flush scheduled.
        this.metricsRecorder.removeRecord(ID);

        this.eventLogger.recordTestRun(this.buildTestDescriptor(ID));

        // Notify listeners.
        this.notifyRunListeners(ID, isSticky);

        this.recordParticipationPhase(ID);

        this.updateHandler.scheduleFlush();
    }

    /**
     * Gets the variant of the given test from the current payload, or from the current state
     * snapshot if there is no payload.
     */
    private TestVariant getTestEnrollment(final long testId) {
        // The state manager's current payload is preferred; without it the snapshot's payload is
        // used, and a null result means no variant.
        ConfigPayload payload = this.snapshotManager.getCurrentPayload();
        if (payload == null) {
            // This fallback reads getSnapshot() without a null check, so callers reach here only
            // when a snapshot exists or a payload is present.
            payload = this.getSnapshot().getPayload();
            if (payload == null) {
                return null;
            }
        }

        final BaseConfig context = payload.getConfig();
        if (!(context instanceof ServerConfig)) {
            return null;
        }
        return ((ServerConfig) context).getVariant(testId);
    }

    /**
     * @return The TestDescriptor for this test.
     */
    private TestDescriptor buildTestDescriptor(final long testId) {
        // With no variant the descriptor uses -1 for both the variant ID and the phase.
        final TestVariant staged = this.getTestEnrollment(testId);
        if (staged == null) {
            return new TestDescriptor(testId, -1L, -1L);
        }
        return new TestDescriptor(staged.getTestId(), staged.getVariantId(), staged.getPhase());
    }

    /**
     * Stores the phase of the given test's variant, if it is not stored yet.
     */
    private void recordParticipationPhase(final long testId) {
        // Stores the variant's phase under two participation keys, one built from the test ID and
        // one from the group ID, each joined with the variant ID.
        final TestVariant enrollment = getTestEnrollment(testId);
        if (enrollment == null) {
            return;
        }

        // A phase of -1 means no phase, and nothing is stored.
        if (enrollment.getPhase() != -1) {
            final String testVKey = "" + testId + "" + enrollment.getVariantId();
            final String testCKey = "" + enrollment.getGroupId() + "" + enrollment.getVariantId();

            // Writing is skipped only when both keys already exist; if either is missing, both are
            // written again.
            if (this.settingsStore.get(SettingKey.PARTICIPATION, testVKey) != null &&
                    this.settingsStore.get(SettingKey.PARTICIPATION, testCKey) != null) {
                Logger.logTrace(TAG, STRINGS[53]);
                return;
            }

            Logger.logTrace(TAG, STRINGS[52] + testVKey
                    + STRINGS[51] + testCKey
                    + STRINGS[50] + String.valueOf(enrollment.getPhase()));
            // Participation writes go through updateSettings, which does not trigger a
            // settings-changed update for the PARTICIPATION source.
            this.setSettingValue(SettingKey.PARTICIPATION, testVKey, new Integer(enrollment.getPhase()));
            this.setSettingValue(SettingKey.PARTICIPATION, testCKey, new Integer(enrollment.getPhase()));
        }
    }

    /**
     * Records a run of the given test, once per snapshot.
     *
     * @param testId The test ID
     */
    public void recordTestRun(final long testId) {
        // A call after shutdown is still logged to Analytics before returning.
        if (this.stopped) {
            // No action if shutdown.
            Analytics.logMessage(STRINGS[22] + testId);
            return;
        }
        Analytics.logMessage(STRINGS[21] + testId);

        synchronized (this) {
            // The duplicate check and the run recording use two separate lock holds; a duplicate
            // returns here, before the try, so no access is reported for it.
            if (!this.pendingEnrollments.add(testId)) {
                Analytics.logValue(STRINGS[19], testId);
                if (this.getEnrolledTestIds().contains(testId)) {
                    Analytics.logValue(STRINGS[23], testId);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                this.metricsRecorder.removeRecord(testId);
                // The run is recorded and listeners notified only for enrolled tests, but the
                // metric record is removed and a flush scheduled either way.
                if (this.getEnrolledTestIds().contains(testId)) {
                    Analytics.logValue(STRINGS[20], testId);
                    this.eventLogger.recordTestRun(this.buildTestDescriptor(testId));

                    final TestVariant staged = this.getTestEnrollment(testId);

                    boolean isSticky = false;
                    if (staged != null) {
                        // Without a resolved variant the run is treated as not sticky.
                        isSticky = this.enrollmentHistory.shouldTrack(testId, staged.getPhase());
                    }

                    this.notifyRunListeners(testId, isSticky);
                    this.recordParticipationPhase(testId);
                }

                this.updateHandler.scheduleFlush();
            }
        } finally {
            // The access is reported after the lock is released, even if recording threw.
            this.notifyTestAccessed(testId);
        }
    }

    /**
     * Record a metric value
     */
    public void recordMetricValue(final String eventName, final double eventData) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            // The value is recorded as a metric and also tracked as a custom event carrying it,
            // under one lock hold so both stay in step.
            this.metricsRecorder.recordDouble(eventName, eventData);

            // Track the metric value.
            final Map<String, Object> customData = new HashMap<>();
            customData.put(STRINGS[24], eventData);
            this.eventLogger.track(eventName, TrackedEvent.CUSTOM, customData);
            this.notifyEventTracked(eventName, TrackedEvent.CUSTOM, customData);

            this.updateHandler.scheduleFlush();
        }
    }

    /**
     * Record conversion metric
     */
    public void recordConversion(final String eventName) {
        if (this.stopped) {
            return;
        }

            synchronized (this) {
                // A conversion counts as 1.0 and is tracked with an empty parameter map.
                this.metricsRecorder.recordDouble(eventName, 1.0);

                // Track the metric value.
                final Map<String, Object> customData = new HashMap<>();
                this.eventLogger.track(eventName, TrackedEvent.CUSTOM, customData);
                this.notifyEventTracked(eventName, TrackedEvent.CUSTOM, customData);

                this.updateHandler.scheduleFlush();
            }
    }

    /**
     * Tracks an event of the given type with additional parameters as key-value pairs.
     *
     * @param eventName      The name of the event to track.
     * @param eventType      The type of event to track.
     * @param additionalData Additional properties of the event as key-value pairs.
     */
    public void trackEventWithType(final String eventName,
                                   final TrackedEvent eventType,
                                   final Map<String, Object> additionalData) {
        if (this.stopped) {
            return;
        }
        // Logging happens before the null check, so a null name is logged before the exception is
        // thrown.
        if (LogWriter.output != null) {
            LogWriter.log(STRINGS[57] + eventType
                    + STRINGS[56]
                    + (eventName == null ? STRINGS[58] : eventName) + "");
        }
        if (eventName == null) {
            throw new NullPointerException(STRINGS[55]);
        }

        // Only allowed event types are tracked once the allowed types are known.
        if (this.allowedEventTypes == null) {
            // Before any session has set the allowed types, every event is tracked and the event
            // log is told it came early; after that, disallowed types are dropped silently.
            this.eventLogger.onEventBeforeSession();
        } else if (!this.allowedEventTypes.contains(eventType)) {
            return;
        }

        // Listeners hear about the event before the lock is taken, and before it is recorded.
        this.notifyEventTracked(eventName, eventType, additionalData);

        synchronized (this) {
            // Attribute and metadata events are logged but not counted as metrics; other types are
            // counted under the type's prefix followed by the built key.
            if (eventType != TrackedEvent.ATTRIBUTE && eventType != TrackedEvent.METADATA) {
                final String eventKey = buildEventKey(
                        eventName,
                        eventType,
                        additionalData);
                this.metricsRecorder.recordDouble(
                        eventType.getV3Prefix() + eventKey,
                        1.0);
            }

            this.eventLogger.track(eventName, eventType, additionalData);

            this.updateHandler.scheduleFlush();
        }
    }

    private static String buildEventKey(final String eventName,
                                        final TrackedEvent eventType,
                                        final Map<String, Object> additionalData) {
        // Construct the event key.
        String key = "";
        // View and interaction events get a key assembled from their parameters; any other type
        // uses the event name as the key.
        if (eventType == TrackedEvent.VIEW || eventType == TrackedEvent.INTERACTION) {
            if (additionalData.containsKey(STRINGS[42])) {
                key += additionalData.get(STRINGS[40]);
            }

            // The middle part depends on which of two values a parameter holds; a separator is
            // added only when the key already has text.
            if (STRINGS[46].equals(additionalData.get(STRINGS[36]))) {
                if (additionalData.containsKey(STRINGS[33])) {
                    if (0 < key.length()) {
                        key += STRINGS[47];
                    }
                    key += additionalData.get(STRINGS[37]);
                }
            } else if (STRINGS[34].equals(additionalData.get(STRINGS[39]))) {
                if (additionalData.containsKey(STRINGS[48])) {
                    if (0 < key.length()) {
                        key += STRINGS[45];
                    }
                    key += additionalData.get(STRINGS[35]);
                }
            }
            // The last part is appended with a separator when the key already has text, or on its
            // own when the key is still empty.
            if (additionalData.containsKey(STRINGS[38])) {
                if (0 < key.length()) {
                    key += STRINGS[43] + additionalData.get(STRINGS[41]) + "";
                } else {
                    key += additionalData.get(STRINGS[44]);
                }
            }
        } else {
            key = eventName;
        }
        return key;
    }

    /**
     * Tracks an event with additional parameters as key-value pairs.
     *
     * @param eventName   Event to be tracked.
     * @param eventParams Properties of the event as key-value pairs.
     */
    public void trackEventWithProps(String eventName, final Map<String, Object> eventParams) {
        // Only the event log receives these events: no metric is recorded and no change listener
        // is notified.
        if (this.stopped) {
            return;
        }
            synchronized (this) {
                this.eventLogger.track(eventName, eventParams);
                this.updateHandler.scheduleFlush();
            }

    }

    /**
     * Tracks an event without additional properties.
     *
     * @param eventName Event to be tracked.
     */
    public void trackSimpleEvent(final String eventName) {
        if (this.stopped) {
            return;
        }

        Map<String, Object> eventParams = new HashMap<>();
        // Listeners are notified outside the lock, before the metric and event are recorded.
        this.notifyEventTracked(eventName, TrackedEvent.CUSTOM, eventParams);

            synchronized (this) {
                this.metricsRecorder.recordDouble(eventName, 1.0);

                this.eventLogger.track(eventName, TrackedEvent.CUSTOM, eventParams);

                this.updateHandler.scheduleFlush();
            }

    }

    public void incrementMetric(final String eventName, double eventData) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            // updateDouble is used here where the other metric methods call recordDouble, and the
            // event carries the amount in its custom data.
            this.metricsRecorder.updateDouble(eventName, eventData);

            // Track the metric value.
            final Map<String, Object> customData = new HashMap<>();
            customData.put(STRINGS[0], eventData);
            this.eventLogger.track(eventName, TrackedEvent.CUSTOM, customData);
            this.notifyEventTracked(eventName, TrackedEvent.CUSTOM, customData);

            this.updateHandler.scheduleFlush();
        }
    }


    /**
     * Uploads pending results and marks them as sent on success.
     */
    public void publishPendingResults() {
        // Gathers state under the lock, uploads outside it, and marks metrics and events as sent
        // only when the upload returns a response.
        if (this.stopped) {
            // No action if shutdown
            return;
        }
        // the upload carries every event recorded before it
        this.eventLogger.awaitQueued();

        final ConfigPayload snapshot;
        final ExperimentSet payload;
        final Map<String, Object> cachedSettings;
        final Map<String, Object> savedSettings;
        final long metricsCount;
        final List<JSONObject> events;
        final List testDescriptors;
        synchronized (this) {
            // Without a current payload, or without upload targets in its config, the method logs
            // and returns without uploading.
            snapshot = this.snapshotManager.getCurrentPayload();
            if (snapshot == null) {
                Logger.logInfo(TAG, STRINGS[27]);
                return;
            }
            payload = this.metricsRecorder.getState();
            cachedSettings = this.settingsStore.getCachedSettings();
            savedSettings = this.settingsStore.getSettings();
            metricsCount = this.metricsRecorder.getLastVersion();
            events = this.eventLogger.getPendingEvents();

            // Events of types that are not allowed are filtered out of the batch before it is
            // uploaded.
            stripDisallowedKeys(events);

            testDescriptors = snapshot.getConfig().getUploadTargets();
            if (testDescriptors == null || testDescriptors.size() == 0) {
                Logger.logInfo(TAG, STRINGS[28]);
                return;
            }
        }

        // The upload happens without the lock, so tracking can continue meanwhile; metrics
        // recorded during the upload are not part of the captured payload.
        final HttpURLConnection response = this.updateHandler.upload(testDescriptors, snapshot, payload, cachedSettings, savedSettings, metricsCount, events, this.getSnapshot());
        if (response != null) {
            // Applying the captured state rather than a fresh one keeps values recorded during the
            // upload for the next upload.
            this.metricsRecorder.applyState(payload);
            this.eventLogger.onEventsSent(events, response);
        }
    }

    /**
     * Removes keys whose event type, identified by the key's first character, is not allowed.
     *
     * @param eventRecords - to process
     */
    protected void stripDisallowedKeys(List<JSONObject> eventRecords) {
        final int flag = RuntimeFlags.flag;
        for (JSONObject eventRecord : eventRecords) {
            // Only records holding a nested object under the looked-up key are filtered; others
            // pass through unchanged.
            JSONObject evt = eventRecord.optJSONObject(DataStore.STRINGS[5]);
            if (evt != null) {
                Iterator jsonIterator = evt.keys();
                while (jsonIterator.hasNext()) {
                    String key = (String) jsonIterator.next();
                    // The first character of each key selects the event type; keys whose prefix
                    // maps to no type are kept.
                    String prefix = key.substring(0, 1);
                    TrackedEvent type = RuntimeFlags.eventTypesByPrefix.get(prefix);
                    if (type != null && !allowedEventTypes.contains(type)) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the keys.
                        jsonIterator.remove();
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }

    }


    /**
     * Stops the DataStore and shuts down its collaborators.
     */
    public synchronized void shutdown() {
        // stopped is set first, so guarded entry points on other threads return early while the
        // collaborators shut down.
        this.stopped = true;

        // Shutdown order is event log, then metrics (paused), then the update handler, then the
        // service manager (paused).
        this.eventLogger.shutdown();
        this.metricsRecorder.pause();
        this.updateHandler.shutdown();
        this.serviceLocator.getServiceManager().pause();
    }

    /**
     * @return The list of active experiments or an empty list if none.
     */
    public synchronized List<ConfigNode> getActiveExperiments() {
        if (this.stopped) {
            // No action if shutdown.
            return new ArrayList<>();
        }

        // After shutdown or before any snapshot, callers get a new empty mutable list.
        StateSnapshot stateSnapshot = this.snapshotManager.currentSnapshot();
        if (stateSnapshot == null) {
            return new ArrayList<>();
        }
        return stateSnapshot.getActiveExperiments();
    }

    /**
     * @return The current snapshot payload (if any).
     */
    public ConfigPayload getCurrentSnapshot() {
        // Unlike most getters here this takes no lock and returns whatever payload the state
        // manager holds now.
        return this.snapshotManager.getCurrentPayload();
    }

    // What identifies this session, for the debug diagnostic trail (Analytics).
    SessionRecord getSessionRecord() {
        // The record holds the environment key and customer user ID, and adds session, user and
        // app version details only when a payload is current.
        SessionRecord record = new SessionRecord().put("environmentKey", environmentKey).put("customerUserId", customerUserId);
        ConfigPayload payload = getCurrentSnapshot();
        return payload == null ? record : record.put("sessionId", payload.getSessionId()).put("userId", payload.getUserId()).put("appVersion", payload.getAppVersion());
    }

    // Content hash of the config payload in effect now (null before any), for the debug diagnostic trail (Analytics).
    ConfigSnapshot getConfigSnapshot() {
        ConfigPayload payload = getCurrentSnapshot();
        try {
            // The tag is the payload JSON string's hashCode in hex; for example a hash of 255
            // gives "ff", and a negative hash such as -1 gives "ffffffff".
            return payload == null ? null : new ConfigSnapshot(new java.util.Date(), Integer.toHexString(payload.toJson().toString().hashCode()));
        } catch (org.json.JSONException e) {
            // A payload that cannot be turned into JSON is logged as a warning and yields null,
            // the same as having no payload.
            Logger.logWarningThrowable(TAG, "Config payload not describable", e);
            return null;
        }
    }

    /**
     * Updates the configuration settings.
     *
     * @param configuration The new config settings.
     */
    public synchronized void setConfiguration(final Map<String, Object> configuration) {
        // Configuration changes go through updateSettings, so they trigger a settings-changed
        // update when the store reports a change.
        this.updateSettings(SettingKey.CONFIGURATION, configuration);
    }

    /**
     * Get the value of an Apptimize setting.
     *
     * @param key   Apptimize settings source key
     * @param field Name of the setting.
     */
    public synchronized Object getSettingValue(final SettingKey key, final String field) {
        return settingsStore.get(key, field);
    }

    /**
     * Set the value for an Apptimize setting.
     *
     * @param key   Apptimize settings source key
     * @param field Name of the setting to update.
     * @param value New value for the setting.
     */
    public synchronized void setSettingValue(final SettingKey key, final String field, final Object value) {
        // A single field is wrapped in a SettingEntryMap so it takes the same update path as a
        // full map.
        this.updateSettings(key, new SettingEntryMap(this, field, value));
    }

    /**
     * Update an Apptimize settings source with the given map of key-value pairs.
     *
     * @param key    Apptimize settings source key
     * @param values Key-value pairs of settings to update.
     */
    public synchronized void updateSettings(final SettingKey key, final Map<String, Object> values) {
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Only a real change triggers an update, and participation changes never do, so storing
        // phases does not re-evaluate the snapshot.
        final boolean isUpdated = this.settingsStore.update(key, values);
        if (isUpdated && key != SettingKey.PARTICIPATION) {
            this.notifySettingChanged(STRINGS[26]);
        }
    }

    /**
     * Clear a whole Apptimize settings source.
     *
     * @param key Apptimize settings source key
     */
    public synchronized void clearSettingKey(final SettingKey key) {
        // Clearing one source reuses clearSettings with a one-element list.
        this.clearSettings(Arrays.asList(new SettingKey[]{key}));
    }

    /**
     * Clear the given Apptimize settings sources.
     *
     * @param keys Apptimize settings source key list.
     */
    public synchronized void clearSettings(final List<SettingKey> keys) {
        final int flag = RuntimeFlags.flag;
        if (this.stopped) {
            // No action if shutdown.
            return;
        }

        // Each listed source is cleared, and the settings-changed update follows even if nothing
        // was stored.
        for (final SettingKey key : keys) {
            this.settingsStore.clear(key);
            if (flag != 0) {
                break;
            }
        }

        this.notifySettingChanged(STRINGS[11]);
    }

    /**
     * Requests an update after a settings change, if a parsed payload exists.
     */
    synchronized void notifySettingChanged(final String message) {
        // A settings change re-evaluates only when the current payload holds a ServerConfig;
        // otherwise it is ignored.
        final ConfigPayload oldSnapshot = this.snapshotManager.getCurrentPayload();
        if (oldSnapshot == null || !(oldSnapshot.getConfig() instanceof ServerConfig)) {
            return;
        }

        this.requestUpdate(new SettingsChangedTask(this, message));
    }

    private List<ExternalTracker> collectHandlersByName(final List<String> choice) {
        final int flag = RuntimeFlags.flag;
        final List<ExternalTracker> handlerList = new ArrayList<>();
        // Unavailable handlers are skipped; the inner break adds each matching handler at most
        // once, even if its name is listed twice.
        for (final ExternalTracker handler : this.experimentHandlers) {
            if (!handler.isAvailable()) {
                continue;
            }
            for (final String name : choice) {
                if (name.contentEquals(handler.getName())) {
                    handlerList.add(handler);
                    break;
                }
                if (flag != 0) {
                    break;
                }
            }
            if (flag != 0) {
                break;
            }
        }
        return handlerList;
    }

    /**
     * Reports the test assignment and the list of participated tests to the enabled external trackers.
     *
     * @param staged The assigned variant
     */
    public synchronized void reportTestAssignments(TestVariant staged) {
        final int flag = RuntimeFlags.flag;
        final List<ExternalTracker> handlerList
                = this.collectHandlersByName(sessionConfig.getCurrent().getTrackerNames());
        // No event is sent when no enabled tracker is available or the test or variant name is
        // empty.
        if (handlerList.isEmpty()) {
            return;
        }

        final String experiment = staged.getTestName();
        final String variant = staged.getVariantName();
        if (TextUtils.isEmpty(experiment) || TextUtils.isEmpty(variant)) {
            return;
        }

        final String eventName = STRINGS[68];
        // Parameters carry the test name, the variant name and the two joined.
        final Map<String, String> params = new HashMap<>();
        params.put(STRINGS[71], staged.getTestName());
        params.put(STRINGS[70], staged.getVariantName());
        params.put(STRINGS[69], experiment + "" + variant);

        // Tests + variants the user has participated in.
        Map<String, ApptimizeTestInfo> testInfoMap = getTestInfoMap();
        List<String> tests = new ArrayList<>();
        for (String testName : testInfoMap.keySet()) {
            ApptimizeTestInfo testInfo = testInfoMap.get(testName);
            if (testInfo.userHasParticipated()) {
                tests.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
            }
            if (flag != 0) {
                break;
            }
        }
        String[] testArray = tests.toArray(new String[tests.size()]);

        // Each selected tracker receives the assignment event and the participated list.
        for (ExternalTracker handler : handlerList) {
            handler.trackEvent(STRINGS[73], params);
            handler.trackMetrics(STRINGS[72], testArray);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Constructs an ApptimizeTestInfo object from a variant
     *
     * @param staged variant object
     * @return resulting ApptimizeTestInfo object
     */
    private ApptimizeTestInfo buildTestInfo(final TestVariant staged) {
        Long ID = staged.getTestId();
        Date startDate = null;
        // A missing start time leaves the start date null.
        if (staged.getStartTime() != null) {
            startDate = AppInfoUtil.toDate(staged.getStartTime());
        }

        Map<Long, Long> enrollments = this.enrollmentHistory.getExposures();
        Date firstParticipationDate = null;
        // The first participation date comes from the exposure history and stays null for tests
        // never exposed.
        if (enrollments.containsKey(ID)) {
            Long value = enrollments.get(ID);
            firstParticipationDate = AppInfoUtil.toDate(value);
        }

        final String testVKey = "" + ID + "" + staged.getVariantId();
        // The participation share is the phase stored by recordParticipationPhase under the
        // test-and-variant key, and defaults to 0 when none is stored.
        Integer shareOfUsers = (Integer) this.settingsStore.get(SettingKey.PARTICIPATION, testVKey);
        if (shareOfUsers == null) {
            shareOfUsers = 0;
        }

        return new ApptimizeTestInfo(
                staged.getTestName(),
                staged.getGroupId(),
                staged.getTestType(),
                staged.getVariantName(),
                ID,
                startDate,
                firstParticipationDate,
                this.enrollmentHistory.isEnabled(ID.longValue()),
                staged.getVariantId(),
                staged.getPhase(),
                shareOfUsers,
                this.getCustomerUserId(),
                this.getAppKey());
    }

    /**
     * Get a map of test names to test info.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        final int flag = RuntimeFlags.flag;
        // A cached map is returned as is; resetCaches clears it whenever enrollments or the
        // snapshot change.
        final Map<String, ApptimizeTestInfo> cache = this.testInfoCache.get();
        if (cache != null) {
            Logger.logVerbose(TAG, STRINGS[16]);
            return cache;
        }

        final Map<String, ApptimizeTestInfo> dictionary = new HashMap<>();
        final ConfigPayload payload = this.snapshotManager.getCurrentPayload();
        // Empty results for a missing payload or a non-server config are returned without being
        // cached, so the next call builds again.
        if (payload == null) {
            return Collections.unmodifiableMap(dictionary);
        }

        final BaseConfig parser = payload.getConfig();
        if (!(parser instanceof ServerConfig)) {
            return Collections.unmodifiableMap(dictionary);
        }

        // Enrolled IDs whose variant is missing from the payload are logged and skipped; results
        // are keyed by test name, so two tests with the same name keep the later one.
        for (final Long ID : this.getEnrolledTestIds()) {
            final TestVariant staged = ((ServerConfig) parser).getVariant(ID);
            if (staged == null) {
                Logger.logNotice(
                        TAG,
                        STRINGS[14] + ID + STRINGS[15]);
                continue;
            }
            final ApptimizeTestInfo testInfo = this.buildTestInfo(staged);
            dictionary.put(staged.getTestName(), testInfo);
            if (flag != 0) {
                break;
            }
        }

        Logger.logVerbose(TAG, STRINGS[17]);

        // The unmodifiable map is stored in the cache reference and the result of Identity.cache
        // is returned.
        return Identity.cache(this.testInfoCache, Collections.unmodifiableMap(dictionary));
    }

    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateMap() {
        final int flag = RuntimeFlags.flag;
        // Cached the same way as getTestInfoMap and cleared by the same resetCaches call.
        final Map<String, ApptimizeInstantUpdateOrWinnerInfo> cache = this.instantUpdateCache.get();
        if (cache != null) {
            Logger.logVerbose(TAG, STRINGS[12]);
            return cache;
        }

        final Map<String, ApptimizeInstantUpdateOrWinnerInfo> iuDict = new HashMap<>();
        final ConfigPayload payload = this.snapshotManager.getCurrentPayload();
        if (payload == null) {
            return Collections.unmodifiableMap(iuDict);
        }

        // Both a payload and a state snapshot are needed, since values and active experiments come
        // from the snapshot.
        final StateSnapshot stateSnapshot = this.snapshotManager.currentSnapshot();
        if (stateSnapshot == null) {
            return Collections.unmodifiableMap(iuDict);
        }

        final BaseConfig parser = payload.getConfig();
        if (!(parser instanceof ServerConfig)) {
            return Collections.unmodifiableMap(iuDict);
        }

        final Collection<?> values = stateSnapshot.getAllValues().values();
        final List<ConfigNode> experiments = stateSnapshot.getActiveExperiments();
        for (final InstantUpdate staged : ((ServerConfig) parser).getInstantUpdates()) {
            final List<ValueBase> stagedValues = staged.getValues();
            // Updates without values are skipped.
            if (stagedValues == null && flag == 0) {
                continue;
            }
            for (final ValueBase value : stagedValues) {
                // Only updates with a value in the current state are reported.
                if ((value instanceof VariableValue && values.contains(value))
                        || (value instanceof ExperimentValue
                        && experiments.contains(((ExperimentValue) value).getExperiment()))) {
                    // Instant-update fields are filled only for instant updates and winner fields
                    // only for winners; the others are null.
                    iuDict.put(
                            staged.getName(),
                            new ApptimizeInstantUpdateOrWinnerInfo(staged.isInstantUpdate()
                                    ? UpdateKind.INSTANT_UPDATE
                                    : UpdateKind.WINNER,
                                    staged.isInstantUpdate().booleanValue()
                                            ? staged.getInstantUpdateId()
                                            : null,
                                    staged.isInstantUpdate().booleanValue()
                                            ? staged.getName()
                                            : null,
                                    staged.isWinner().booleanValue()
                                            ? staged.getWinnerId()
                                            : null,
                                    staged.isWinner().booleanValue()
                                            ? staged.getName()
                                            : null,
                                    staged.getVariantId(),
                                    staged.getVariantName(),
                                    this.getCustomerUserId(),
                                    this.getAppKey()));
                    break;
                }
                if (flag != 0) {
                    break;
                }
            }
            if (flag != 0) {
                break;
            }
        }

        Logger.logVerbose(TAG, STRINGS[13]);

        return Identity.cache(
                this.instantUpdateCache,
                Collections.unmodifiableMap(iuDict));
    }

    public synchronized Map<Long, Map<String, Object>> getTestMetadata() {
        final int flag = RuntimeFlags.flag;
        // Built fresh on each call with no cache, holding every variant in the payload keyed by
        // test ID, not only enrolled tests.
        final Map<Long, Map<String, Object>> testMetadata = new HashMap<>();
        final ConfigPayload payload = this.snapshotManager.getCurrentPayload();
        if (payload == null) {
            return Collections.unmodifiableMap(testMetadata);
        }

        final BaseConfig parser = payload.getConfig();
        if (!(parser instanceof ServerConfig)) {
            return Collections.unmodifiableMap(testMetadata);
        }

        for (final TestVariant staged : ((ServerConfig) parser).getVariants()) {
            Map<String, Object> responseInfo = new HashMap<>();
            responseInfo.put(STRINGS[31], staged.getTestId());
            responseInfo.put(STRINGS[29], staged.getVariantName());
            responseInfo.put(STRINGS[32], staged.getGroupId());
            responseInfo.put(STRINGS[30], staged.getTestName());
            // Each inner map is wrapped as unmodifiable, and so is the outer map on return.
            testMetadata.put(staged.getTestId(), Collections.unmodifiableMap(responseInfo));
            if (flag != 0) {
                break;
            }
        }

        return Collections.unmodifiableMap(testMetadata);
    }

    /**
     * Switches to a new customerUserId: unenrolls from the current tests, clears user settings and
     * handles the enrollments of the current snapshot.
     *
     * @param aCustomerUserId The new customerUserId to use
     */
    public synchronized void setCustomerUserId(final String aCustomerUserId) {
        // Switching to an equal ID, including null to null, does nothing.
        if (!Identity.equal(this.customerUserId, aCustomerUserId)) {
            // Unenrollment is reported for the old snapshot before the ID changes, so listeners
            // get test info built with the old customer user ID.
            this.unenrollOnUserChange(this.snapshotManager.currentSnapshot());

            this.resetCaches();

            this.customerUserId = aCustomerUserId;
            this.eventLogger.setCustomerUserId(aCustomerUserId);
            // The event log and the state manager both take the new ID before settings are
            // cleared.
            this.snapshotManager.setUserId(aCustomerUserId);

            // Clearing these five user-scoped sources triggers a settings-changed update through
            // clearSettings.
            this.clearSettings(
                    Arrays.asList(
                            new SettingKey[]{
                                    SettingKey.CONFIGURATION,
                                    SettingKey.USER_PROPERTIES,
                                    SettingKey.USER_SEGMENTS,
                                    SettingKey.USER_FLAGS,
                                    SettingKey.USER_OVERRIDES}));

            // Comparing against null reports each enrollment of the current snapshot as new for
            // the new user.
            this.transitionSnapshots(null, this.snapshotManager.currentSnapshot());
        }
    }

    /**
     * @return The current customerUserId, if set.
     */
    public String getCustomerUserId() {
        return this.customerUserId;
    }

    public String getAppKey() {
        return this.environmentKey;
    }

    /**
     * Sets the experiment run listener.
     */
    public void setExperimentRunListener(final Apptimize.OnExperimentRunListener runListener) {
        // The new listener applies to notifications started after this call; those already running
        // keep the listener they read.
        this.experimentRunListener.set(runListener);
    }

    /**
     * Sets the test run listener.
     */
    public void setTestRunListener(final Apptimize.OnTestRunListener testRunListener) {
        this.testRunListener.set(testRunListener);
    }

    /**
     * Sets the enrollment listener.
     */
    public void setEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentListener.set(listener);
    }

    /**
     * Adds a processed listener.
     */
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // The listener is added even if already present, and will then be notified once per
        // registration.
        this.experimentsProcessedListeners.add(listener);
    }

    /**
     * Removes the given processed listener.
     */
    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentsProcessedListeners.remove(listener);
    }

    /**
     * Adds a metadata listener.
     */
    public void addMetadataListener(Apptimize.MetadataStateChangedListener listener) {
        this.metadataStateListeners.add(listener);
    }

    /**
     * Removes the given metadata listener.
     */
    public void removeMetadataListener(Apptimize.MetadataStateChangedListener listener) {
        this.metadataStateListeners.remove(listener);
    }

    synchronized Set<Long> getEnrolledTestIds() {
        // Enrolled IDs come from the state manager, which can differ from the enrolledTestIds
        // field this class edits directly.
        return this.snapshotManager.getActiveIds();
    }

    public synchronized ValueSource getApptimizeConfig() {
        return this.apptimizeConfig;
    }


    public StateSnapshot getSnapshot() {
        // No lock is taken, so the snapshot can change between two calls.
        return this.snapshotManager.currentSnapshot();
    }

    /**
     * Returns an unmodifiable view of the current settings map.
     */
    public synchronized Map<String, Object> getSettingsMap() {
        // The map is wrapped as unmodifiable, so callers cannot change stored settings through it.
        return Collections.unmodifiableMap(this.settingsStore.getSettings());
    }

    /**
     * Returns all settings.
     */
    public synchronized Map<String, Object> getAllSettings() {
        return this.settingsStore.getAllSettings();
    }

    /**
     * Returns the settings of the given source.
     */
    public synchronized Map<String, Object> getSettingsForSource(final SettingsSource source) {
        return this.settingsStore.getSettingsFrom(source);
    }

    /**
     * Returns the settings map for the given Apptimize settings source key.
     */
    public synchronized Map<String, Object> getSettingsByKey(final SettingKey key) {
        return this.settingsStore.getSettingsFor(key);
    }

    public synchronized Map<String, Boolean> getBoolFlags() {
        // The boolean flags, component sets and custom attributes are returned as unmodifiable
        // wrappers.
        return Collections.unmodifiableMap(this.boolFlags.getAttributes());
    }

    public synchronized Map<String, Set<String>> getComponentSets() {
        return Collections.unmodifiableMap(this.componentRegistry.getComponentSets());
    }

    public synchronized List<Map<String, Object>> getCustomAttributes() {
        return Collections.unmodifiableList(this.customAttributes.getAttributes());
    }

    public static Map<String, Object> getSettingMap(SettingsStore settingsStore, SettingKey key) {
        // Static helper reading one source from a given store, without going through an instance.
        return settingsStore.getSettingsFor(key);
    }

    /**
     * Resets the instantUpdateCache and testInfoCache
     */
    private void resetCaches() {
        // Only the two info caches are cleared; getTestMetadata has no cache to reset.
        Logger.logVerbose(TAG, STRINGS[63]);
        this.testInfoCache.set(null);
        this.instantUpdateCache.set(null);
    }

    /** A nested listener told when the applied experiment state changed. */
    public interface StateListener {
        /**
         * Receives a state description string when the applied experiment state changes.
         */
        void onStateChanged(String state);
    }
}
