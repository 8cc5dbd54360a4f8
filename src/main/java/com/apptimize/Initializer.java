/*
 * Builds the SDK's long-lived objects for one app key in stages, each init method filling fields
 * that later stages read. The stages must therefore run in the declared order. For example,
 * initDevice builds AppConfig from the ServiceManager made in initListeners. initSession builds
 * the DataStore that initVisuals and initEvents hook into, and initEvents reads styleManager from
 * initVisuals. The databases share one storage executor, the DataStore is published through
 * Apptimize.dataStore, and initFinish, last, asks the service process for the current state and
 * starts the SessionController.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Sets up the SDK for one app key, one step at a time (InitializerTask runs the steps in order). */
class Initializer {
    static final String TAG = "Initializer";
    static final String SDK_VERSION = "1.0";
    /**
     * Passed to ExperimentSyncManager as its flush delay; 10000 ms is ten seconds.
     */
    static final long FLUSH_DELAY_MILLIS = 10000;
    /**
     * Used for both timeouts of the metadata GET requests and by ExperimentSyncManager; 15000 ms
     * is fifteen seconds.
     */
    static final int TIMEOUT_MILLIS = 15000;

    // Opaque flag.
    static boolean stateFlag;

    private final Context context;
    private final String appKey;
    private final List<String> metadataUrls;
    private final boolean debug;

    private ThreadPoolExecutor storageExecutor;
    private StoreFactory store;
    private StoreFactory cacheStore;
    private SettingsStore settingsStore;
    private AttributeStore attributeStore;
    private IdStore idStore;
    private ComponentRegistry componentRegistry;
    private RequestManager requestManager;
    private EventDispatcher eventDispatcher;
    private ServiceManager serviceManager;
    private UserInfo userInfo;
    private String appVersion;
    private AppConfig appConfig;
    private ValueSource valueSource;
    private StateStore stateStore;
    private DataSyncManager metrics;
    private ExposureTracker exposures;
    private ImageCache imageCache;
    private ExperimentSyncManager syncManager;
    private DataStore dataStore;
    ActivityLifecycleTracker lifecycleTracker;
    private final LifecycleCallbackRegistry lifecycleRegistry;
    private ViewStyleManager styleManager;
    StateCache stateCache;

    /** @param metadataUrls where the metadata is fetched (the results URLs come with the metadata) */
    Initializer(Context context, String appKey, List<String> metadataUrls, boolean debug, LifecycleCallbackRegistry lifecycleRegistry) {
        // The application context is kept, so no activity context is held for as long as these
        // objects live.
        this.context = context.getApplicationContext();
        this.lifecycleRegistry = lifecycleRegistry;
        this.appKey = appKey;
        // Copied so later changes to the caller's list do not reach SessionController.
        this.metadataUrls = new ArrayList<>(metadataUrls);
        this.debug = debug;
    }

    void initLogging() {
        if (debug) {
            // The flag is set before the writer starts; if the writer cannot start, the error is
            // logged and setup goes on without the file log.
            ApptimizeConfig.debugLogging = true;
            try {
                LogWriter.start(context.getFilesDir(), false);
            } catch (IOException e) {
                Logger.logErrorThrowable(TAG, "Debug log unavailable", e);
            }
        }
    }

    void initStorage() {
        // One worker and an unbounded queue, so every storage task of both databases runs one at a
        // time, in the order submitted.
        storageExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        store = EventDatabase.getInstance(context, DatabaseType.DEFAULT, storageExecutor);
        // Both databases are given the same executor, so their work is serialized together.
        cacheStore = EventDatabase.getInstance(context, DatabaseType.ALTERNATE, storageExecutor);
    }

    void initSettings() {
        settingsStore = new SettingsStore();
        attributeStore = new AttributeStore(new HashMap<String, Boolean>());
        // The session settings start with every TrackedEvent type and an empty list.
        idStore = new IdStore(new SessionSettings(EnumSet.allOf(TrackedEvent.class), new ArrayList<String>()));
        componentRegistry = new ComponentRegistry();
    }

    void initNetwork() {
        // Metadata requests run on the shared background pool as GETs with the same connect and
        // read timeout.
        requestManager = new RequestManager(ThreadPools.background, new RequestParams("GET", TIMEOUT_MILLIS, TIMEOUT_MILLIS));
    }

    /** The channel to the SDK's service process. */
    void initListeners() {
        eventDispatcher = new EventDispatcher();
        serviceManager = new ServiceManager(eventDispatcher);
        // Started before initDevice because AppConfig takes this ServiceManager.
        serviceManager.start(context);
    }

    void initDevice() {
        DeviceInfo.init(context);
        SharedPreferences prefs = context.getSharedPreferences("apptimize_sdk", Context.MODE_PRIVATE);
        // The install id is generated once and stored with apply, an asynchronous write; later
        // launches read it back, so the id stays stable until the app's data is cleared.
        String installId = prefs.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("installId", installId).apply();
        }
        Identity.setId(installId);
        Map<String, Object> details = new HashMap<>();
        details.put("package", context.getPackageName());
        userInfo = new UserInfo(installId, details);
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null; an empty string keeps AppConfig and ValueSource from
            // receiving null.
            appVersion = name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // The package looked up is this app's own, so this fallback only gives an empty
            // version.
            appVersion = "";
        }
        // AppConfig gets its own single-threaded scheduler, separate from the shared pools.
        appConfig = new AppConfig(serviceManager, eventDispatcher, userInfo, appVersion, SDK_VERSION,
                Executors.newSingleThreadScheduledExecutor());
        valueSource = new ValueSource(context, appVersion, SDK_VERSION);
        // this process runs the SDK (true); its files are not kept per process (false)
        stateCache = new StateCache(context, appConfig, false, true);
    }

    void initMetadata() {
        // The state, results and exposure stores all read and write the DEFAULT database.
        stateStore = new StateStore(store, appConfig, false);
        metrics = new DataSyncManager(store, appConfig);
        exposures = new ExposureTracker(store, appConfig);
        // The serial executor runs image work one task at a time on the background pool, and
        // images are cached on disk under the app's cache directory.
        imageCache = new ImageCache(context, new SerialExecutor(ThreadPools.background), ThreadPools.background,
                new DiskCache(new File(context.getCacheDir(), "apptimize_images")), appConfig);
        syncManager = new ExperimentSyncManager(appConfig, appKey, FLUSH_DELAY_MILLIS, TIMEOUT_MILLIS);
    }

    void initSession() {
        // Empty list captured by the anonymous source, which hands back this same list object on
        // every call.
        final List<Map<String, Object>> customAttributes = new ArrayList<>();
        // The DataStore receives copies of the processed and metadata listener lists, so listeners
        // added afterwards are not seen. It also gets a fresh random id and the user id stored by
        // UserIdPersister, which is null when none was saved.
        dataStore = new DataStore(stateStore, new EventLog(null, new EntryStoreOwner(appConfig, store, storageExecutor)), new AttributeSource() {
            @Override
            public List<Map<String, Object>> getAttributes() {
                return customAttributes;
            }
        }, metrics, settingsStore, attributeStore, componentRegistry, exposures,
                Apptimize.runListener, Apptimize.testRunListener, Apptimize.enrollmentListener,
                new ArrayList<>(Apptimize.processedListeners), new ArrayList<>(Apptimize.metadataListeners), valueSource, UUID.randomUUID().toString(), appKey,
                PrefsStore.getInstance().getString(context, UserIdPersister.userIdKey, null),
                new HashMap<String, Object>(), new HashMap<String, Object>(), store, cacheStore, imageCache,
                syncManager, context, appConfig, idStore, debug,
                Apptimize.options != null && Apptimize.options.isAutoPublish(), false, false);
        // Published after construction so other SDK entry points can reach the store.
        Apptimize.dataStore.set(dataStore);
    }

    /** Visual changes: the views of each resumed activity get the visual changes of the variants in force. */
    void initVisuals() {
        // The registry is filled by the three hook registrars before the ViewStyleManager uses it,
        // and the sink turns each view event into an INTERACTION event with no parameters on the
        // DataStore.
        ViewTrackerRegistry registry = new ViewTrackerRegistry();
        ViewEventListener listener = new ViewEventListener(registry, new UiScheduler(), new ViewEventSink() {
            @Override
            public void dispatch(String eventName) {
                dataStore.trackEventWithType(eventName, TrackedEvent.INTERACTION, new HashMap<String, Object>());
            }
        });
        CheckedChangeRegistrar.register(registry);
        NumberPickerHooks.registerPickerHooks(registry);
        TextViewHooks.register(registry);
        styleManager = new ViewStyleManager(lifecycleRegistry, listener, imageCache, dataStore);
        // The style manager is told of state changes, so resumed activities get the visual changes
        // of the current variants.
        dataStore.addStateListener(styleManager);
    }

    void initEvents() {
        // Needs stateCache from initDevice and styleManager.mainThread from initVisuals, so both
        // stages must already have run.
        lifecycleTracker = new ActivityLifecycleTracker(lifecycleRegistry, appConfig, stateCache);
        lifecycleTracker.addListener(new LifecycleMonitor(styleManager.mainThread));
        new ClipboardCopyTrigger(context).register(lifecycleTracker);
        // The live dashboard connection is only opened when options name a dashboard endpoint.
        if (Apptimize.options != null && Apptimize.options.getDashboardEndpoint() != null) {
            LiveConnection.start(Apptimize.options.getDashboardEndpoint(), appKey, dataStore, appConfig, ThreadPools.background, lifecycleTracker);
        }
        // SessionController keeps the fetched metadata in a file under the app's files directory
        // and runs its work on the serial pool.
        SessionController.getInstance().init(dataStore, appConfig, requestManager, metadataUrls,
                new File(context.getFilesDir(), "apptimize_metadata.json"), ThreadPools.serial);
        SessionController.getInstance().killSwitch = stateCache;
        // Added after init so the controller reacts to foreground changes only once it holds its
        // data store and URLs.
        lifecycleTracker.addListener(SessionController.getInstance());
    }

    void initFinish() {
        // The diagnostic Analytics trail runs only in debug builds, with a flush listener that
        // does nothing.
        if (debug) {
            // the diagnostic trail (Analytics) flushes every second; nothing else waits on its flushes
            Analytics.start(appConfig, context, dataStore, new AnalyticsCallbacks() {
                @Override
                public FlushListener getFlushListener() {
                    return new FlushListener() {
                        @Override
                        public void onFlushed() {
                        }
                    };
                }
            });
            Analytics.enable();
        }
        // every handler of this process is registered now: ask the service for the current state
        serviceManager.initialize();
        // Started last, after the service has been asked for state, so the session begins with
        // every listener in place.
        SessionController.getInstance().start();
        Logger.logInfo(TAG, "Set up for app key " + appKey);
    }
}
