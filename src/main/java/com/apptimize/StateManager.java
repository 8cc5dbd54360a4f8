/*
 * Keeps the SDK's experiment state in two atomic references: one holds the active store, which is
 * either the initial store or the empty store, and the other holds the most recently computed
 * snapshot. Server results come in through updateFromServer, updateState or applyResponse and pass
 * through observer-wrapped callbacks before reaching computeState. computeState walks the config
 * with chained visitors and installs a new snapshot through setSnapshot and publish. Each outgoing
 * change is sent through the event tracker together with an Adler-32 checksum of the snapshot.
 * Incoming messages go through loadFromMap, track and revertToInitialState, which switch the
 * active store, while listener notifications are posted to the listener thread instead of running
 * inline.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateManager implements SyncedState {
    static final String TAG;
    private final AppConfig context;
    private final EventTracker transport;
    private final StoreFactory provider;
    private final DataStore cache;
    private final IdStore storage;
    private final AttributeStore tracker;
    private final List<TaskRunner> observers;
    /**
     * Built in the constructor from the code-block factory with a true flag; stateRef holds this
     * store while tracked messages are in charge.
     */
    private final StateStore emptyState;
    /**
     * hasStateChanged compares stateRef against this store by identity, and updateFromServer
     * writes payloads into it while another store is active.
     */
    private final StateStore initialState;
    private final String appKey;
    private final String deviceKey;
    /**
     * Only ever replaced with getAndSet, so the previous snapshot can be handed to listeners along
     * with the new one.
     */
    private AtomicReference<StateSnapshot> snapshot = new AtomicReference<>();
    private Sampler sampler;
    private String userId;
    /**
     * Set back to 0 by track and counted up by releaseRef, which acts only on the first and second
     * counts.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Copy-on-write list, so iterating it sees a stable copy while addListener appends entries.
     */
    List<TrackingListener> listeners = new CopyOnWriteArrayList();
    /**
     * Starts at initialState and is switched only through Identity.exchange.
     */
    private AtomicReference<StateStore> stateRef = new AtomicReference<>();
    private static final String[] strings;

    static {
        // Encoded string table, decoded once at class load.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each entry is decoded once, and the result is kept at the same index that the members
        // use with strings[n].
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        TAG = StateManager.class.getSimpleName();
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        // The key is chosen by position modulo 5 and cycles through five values; for example,
        // index 7 gives 7 % 5 = 2 and uses key 60. Applying XOR with the same key a second time
        // restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal table entries share one String instance.
        return new String(chars).intern();
    }

    public StateManager(StateStore initialState, StoreFactory provider, StoreFactory codeBlocks, List<TaskRunner> observers, DataStore cache, IdStore storage, AttributeStore app, String appKey, String currentUserId, String deviceKey, AppConfig context, Sampler sampler) {
        // Because the initial store is current here, hasStateChanged starts out false.
        this.stateRef.set(initialState);
        this.initialState = initialState;
        this.provider = provider;
        this.observers = observers;
        this.cache = cache;
        this.storage = storage;
        this.tracker = app;
        this.appKey = appKey;
        this.deviceKey = deviceKey;
        this.context = context;
        this.sampler = sampler;
        setUserId(currentUserId);
        Logger.logInfo(TAG, strings[6]);
        // When the new empty store already carries a payload, stateRef is switched to it at once
        // and activate is called on the store that exchange returns.
        this.emptyState = new StateStore(codeBlocks, context, true);
        if (this.emptyState.getPayload() != null) {
            Identity.exchange(this.stateRef, this.emptyState).activate();
        }
        EventTracker transport = null;
        // Registers three named handlers taken from declared methods. If any lookup throws
        // NoSuchMethodException, the error is logged and the tracker is built with no handlers so
        // construction still completes.
        try {
            transport = new EventTrackerBuilder(this).register(strings[5], StateManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).register(strings[4], StateManager.class.getDeclaredMethod("", new Class[0])).register(strings[3], StateManager.class.getDeclaredMethod("", Map.class)).build(context.getServiceManager());
        } catch (NoSuchMethodException e) {
            Logger.logTaggedErrorThrowable(TAG, strings[7], e);
            transport = new EventTrackerBuilder(this).build(context.getServiceManager());
        }
        this.transport = transport;
        setUserId(currentUserId);
    }

    @Override // com.apptimize.SyncedState
    public synchronized long getChecksum() {
        Adler32 adler32 = new Adler32();
        Set<Long> set = new HashSet<>();
        Set<String> hexHashes = new HashSet<>();
        StateSnapshot snap = this.snapshot.get();
        if (snap != null) {
            set = snap.getLabelIds();
            hexHashes = snap.getHashes();
        }
        ArgumentChecker.update(adler32, ArgumentChecker.toBytes(set));
        ArgumentChecker.update(adler32, ArgumentChecker.toBytes(hexHashes));
        return adler32.getValue();
    }

    @Override // com.apptimize.SyncedState
    public void reload() {
    }

    @Override // com.apptimize.SyncedState
    public void save() {
    }

    @Override // com.apptimize.SyncedState
    public void reset() {
    }

    public synchronized void updateFromServer(ServerConfig results, String sessionId, String userId, ExperimentSet experiments, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig, BaseTask callback) {
        // While the initial store is current, the full update runs with sessionHasChanged false.
        // Otherwise only a new payload is stored in initialState, flagged false and without any
        // computation, and it waits there until the state is reverted.
        if (!hasStateChanged()) {
            updateState(results, sessionId, userId, false, experiments, activeLabels, allowAnonymous, effectiveConfig, callback);
            return;
        }
        ConfigPayload created = new ConfigPayload(this.deviceKey, sessionId, userId, this.context.getAppVersion(), this.context.getSdkVersion(), results, activeLabels, Identity.create(), false);
        this.initialState.setPayload(created);
        if (callback != null) {
            callback.run();
        }
    }

    public StateSnapshot currentSnapshot() {
        return this.snapshot.get();
    }

    /**
     * There are three paths. A ServerConfig payload is applied through ApplyStateCallback. Any
     * other config causes the snapshot to be reloaded from a new provider session. When there is
     * no payload at all, the callback runs directly, so callback must be non-null on that path.
     */
    public synchronized void applyResponse(ExperimentSet experiments, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig, BaseTask callback) {
        StateStore state = this.stateRef.get();
        ConfigPayload currentPayload = state.getPayload();
        if (currentPayload != null) {
            BaseConfig config = currentPayload.getConfig();
            if (config instanceof ServerConfig) {
                runCallback(config, new ApplyStateCallback(this, state, config, experiments, currentPayload, activeLabels, allowAnonymous, effectiveConfig, callback));
            } else {
                // Disk writes are allowed only for the snapshot load, and the finally block
                // restores the previous thread policy even if loading throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
                try {
                    StateSnapshot snap = SnapshotLoader.load(this.provider.createSession(), this.context);
                    notifySnapshotChange(this.snapshot.getAndSet(snap), snap, SnapshotChangeReason.UPDATED);
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                runCallback(config, new SnapshotLoadedCallback(this, callback));
            }
        } else {
            Logger.logTaggedDebug(TAG, strings[17]);
            callback.run();
        }
    }

    synchronized void applyIfNewer(StateStore state, BaseConfig config, ExperimentSet experiments, ConfigPayload payload, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig) {
        ConfigPayload old = state.getPayload();
        // Recomputes when there is no old payload or when the old version is not above the new
        // one. For example, old 5 and new 5 recomputes, while old 6 and new 5 is skipped.
        if (old == null || old.getConfig().getVersion() <= config.getVersion()) {
            computeState((ServerConfig) config, experiments, payload, activeLabels, allowAnonymous, effectiveConfig);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    static BaseTask wrapWithObservers(BaseConfig config, FrozenList<TaskRunner> observers, BaseTask callback) {
        return new ObserverCallback(observers, callback, config);
    }

    static BaseTask createCallback(BaseConfig config, FrozenList<TaskRunner> observers, BaseTask callback) {
        return new ObserverCompletionCallback(observers, callback, config);
    }

    private void runWithObservers(BaseConfig config, BaseTask callback) {
        // Wraps the callback in ObserverCallback around the current observers; runCallback below
        // uses ObserverCompletionCallback instead.
        wrapWithObservers(config, FrozenList.copyOf(this.observers), callback).run();
    }

    private void runCallback(BaseConfig config, BaseTask callback) {
        createCallback(config, FrozenList.copyOf(this.observers), callback).run();
    }

    void releaseRef() {
        // Acts only while the service is running and a store other than the initial one is
        // current, and only when that store is emptyState. The first call after track activates
        // the empty store, the second reverts to the initial state, and later calls do nothing.
        boolean trackOnlyMode = this.context.getServiceManager().isServiceRunning();
        if (trackOnlyMode && hasStateChanged()) {
            if (this.stateRef.get() == this.emptyState) {
                switch (this.pendingCount.incrementAndGet()) {
                    case 1:
                        this.emptyState.activate();
                        return;
                    case 2:
                        revertToInitialState();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public void track(ServerConfig results) {
        // Resets the releaseRef counter so the next release cycle starts from one.
        this.pendingCount.set(0);
        // Switches to the empty store before the results are recorded, then activates and clears
        // the store that exchange returns.
        StateStore state = Identity.exchange(this.stateRef, this.emptyState);
        Logger.logInfo(TAG, strings[12]);
        state.activate();
        state.clear();
        // Records the event with an empty session id and a null user.
        this.cache.recordEventAsync(results, "", null, true);
        try {
            // The checksum is read after the switch. If JSON conversion fails, the error is logged
            // and reported, but the state switch already done is kept.
            this.transport.invoke(strings[10], getChecksum(), new Object[]{JsonUtils.toMap(results.toJson())});
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(TAG, strings[11], e);
            this.context.getErrorReporter().report(EventPriority.ERROR, e);
        }
    }

    public void revertToInitialState() {
        BaseConfig config;
        // Activates the empty store before swapping the initial store back in. It then records the
        // returned store's payload, but only when that payload holds a ServerConfig, using its
        // session and user ids.
        this.emptyState.activate();
        StateStore state = Identity.exchange(this.stateRef, this.initialState);
        ConfigPayload identity = state.getPayload();
        config = (identity != null ? identity.getConfig() : null);
        if (config instanceof ServerConfig) {
            this.cache.recordEventAsync((ServerConfig) config, identity.getSessionId(), identity.getUserId(), true);
        }
        // Sends a single null argument together with the checksum.
        this.transport.invoke(strings[0], getChecksum(), new Object[]{null});
    }

    public void loadFromMap(Map<Object, Object> rawMessage) {
        ServerConfig message = null;
        // A null message means revert to the initial state.
        if (rawMessage == null) {
            revertToInitialState();
            return;
        } else {
            try {
                message = ServerConfig.fromJson(JsonUtils.toJsonObject(rawMessage), this.context);
            } catch (JSONException e) {
                Logger.logTaggedWarningThrowable(TAG, strings[15], e);
                this.context.getErrorReporter().report(EventPriority.ERROR, e);
            } catch (EvaluationException e) {
                Logger.logTaggedWarningThrowable(TAG, strings[15], e);
                this.context.getErrorReporter().report(EventPriority.ERROR, e);
            }
            if (message != null) {
                track(message);
            }
        }
    }

    synchronized void updateState(ServerConfig results, String sessionId, String userId, boolean sessionHasChanged, ExperimentSet experiments, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig, BaseTask callback) {
        StateStore state = this.stateRef.get();
        ConfigPayload oldPayload = state.getPayload();
        // The new payload is flagged true, unlike the one updateFromServer builds.
        ConfigPayload newPayload = new ConfigPayload(this.deviceKey, sessionId, userId, this.context.getAppVersion(), this.context.getSdkVersion(), results, activeLabels, Identity.create(), true);
        // Reaching this branch means an old payload exists, the session and app version match, and
        // the new version is not higher. Only an equal version replaces the payload, without a
        // recompute: old 7 with new 7 is stored, while new 6 is dropped.
        if (!sessionHasChanged && !isStaleOrChanged(oldPayload, newPayload)) {
            if (results.getVersion() >= oldPayload.getConfig().getVersion()) { // an older document is dropped
                state.setPayload(newPayload);
            }
            if (callback != null) {
                callback.run();
                return;
            }
            return;
        }
        int newSeq = results.getVersion();
        // A new session, a newer version, or any other case that isStaleOrChanged flags goes
        // through the observers to a full recompute.
        runWithObservers(results, new UpdateStateCallback(this, state, newSeq, newPayload, results, experiments, activeLabels, allowAnonymous, effectiveConfig, callback));
    }

    /**
     * Converts each value to a raw map keyed by the same name, which is the form the tracker
     * sends.
     */
    private static Map<String, Map<Object, Object>> toRawSnapshots(Map<String, VariableValue> allSnapshots) throws JSONException {
        Map<String, Map<Object, Object>> rawAllSnapshots = new HashMap<>();
        for (Map.Entry<String, VariableValue> entry : allSnapshots.entrySet()) {
            rawAllSnapshots.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return rawAllSnapshots;
    }

    private Map<String, VariableValue> fromRawSnapshots(Map<String, Map<Object, Object>> rawAllSnapshots) throws JSONException {
        Map<String, VariableValue> allSnapshots = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : rawAllSnapshots.entrySet()) {
            try {
                allSnapshots.put(entry.getKey(), (VariableValue) VariableValue.fromJson(JsonUtils.toJsonObject(entry.getValue()), this.context));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return allSnapshots;
    }

    /**
     * Rebuilds a snapshot from the raw form that setSnapshot sends and notifies listeners with
     * RESTORED. Unlike setSnapshot, it sends nothing back through the tracker. On any parse
     * failure the current snapshot stays unchanged.
     */
    private synchronized void restoreSnapshot(Map<Object, Object> payload, Map<String, Map<Object, Object>> variables, Map<String, Map<Object, Object>> features, Map<String, Long> appliedIds, Set<Long> activeLabels, Set<String> activeHashes, List<Object> activeFeatures) {
        try {
            StateSnapshot snapshot = new StateSnapshot(ConfigPayload.fromJson(JsonUtils.toJsonObject(payload), this.context), fromRawSnapshots(variables), fromRawSnapshots(features), appliedIds, activeLabels, activeHashes, ConfigNode.fromJson(JsonUtils.toJsonArray(activeFeatures)));
            notifySnapshotChange(this.snapshot.getAndSet(snapshot), snapshot, SnapshotChangeReason.RESTORED);
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(TAG, strings[2], e);
            this.context.getErrorReporter().report(EventPriority.ERROR, e);
        } catch (EvaluationException e) {
            Logger.logTaggedWarningThrowable(TAG, strings[1], e);
            this.context.getErrorReporter().report(EventPriority.ERROR, e);
        }
    }

    private synchronized void setSnapshot(ConfigPayload payload, Map<String, VariableValue> variables, Map<String, VariableValue> features, Map<String, Long> appliedIds, Set<Long> activeLabels, Set<String> activeHashes, List<ConfigNode> activeFeatures) {
        StateSnapshot snapshot = new StateSnapshot(payload, variables, features, appliedIds, activeLabels, activeHashes, activeFeatures);
        // Installs the snapshot before sending, so the checksum computed below describes the new
        // snapshot.
        notifySnapshotChange(this.snapshot.getAndSet(snapshot), snapshot, SnapshotChangeReason.UPDATED);
        try {
            this.transport.invoke(strings[14], getChecksum(), new Object[]{JsonUtils.toMap(payload.toJson()), toRawSnapshots(variables), toRawSnapshots(features), appliedIds, activeLabels, activeHashes, JsonUtils.toList(ConfigNode.toJson(activeFeatures))});
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(TAG, strings[13], e);
            this.context.getErrorReporter().report(EventPriority.ERROR, e);
        }
    }

    synchronized void computeState(ServerConfig results, ExperimentSet experiments, ConfigPayload newPayload, Set<Long> activeLabels, boolean allowAnonymous, EvaluationContext effectiveConfig) {
        // The active list starts with the given items; experiments that are not left unserved are
        // added to it later.
        List<VariantState> activeVariants = new ArrayList<>(experiments.getItems());
        Map<Long, VariantState> allExperiments = experiments.getExperiments();
        // Attribute rules must be applied before getAttributes is read for the evaluation context.
        this.tracker.update(results.getAttributeRules(), effectiveConfig);
        // The context carries the tracked attributes, a fresh sample, and the results' version.
        EvaluationContext config = effectiveConfig.withAttributes(this.tracker.getAttributes()).withSample(this.sampler.sample()).withVersion(results.getVersion());
        Map<Long, VariantState> unserved = new HashMap<>();
        Map<String, VariableValue> variables = new HashMap<>();
        Map<String, VariableValue> features = new HashMap<>();
        Map<String, Long> appliedIds = new HashMap<>();
        Set<Long> activeLabelMap = new HashSet<>();
        Set<String> hexHashes = new HashSet<>();
        List<ConfigNode> activeFeatures = new ArrayList<>();
        EventSink ids = EventSink.create();
        // When the results' own conditions fail, only force-matched features are activated
        boolean strictMode = false;
        if (!allConditionsTrue(results.getConditions(), config)) {
            strictMode = true;
        }
        // The secondary feature pass runs only when no labels are active or anonymous use is
        // allowed.
        if (activeLabels.isEmpty() || allowAnonymous) {
            runSecondary(results, features, appliedIds, activeFeatures, config, this.context);
        }
        // These hashes become the snapshot's active hashes, and getChecksum covers them.
        Set<String> alwaysActive = evaluate(results, activeLabels, config);
        collectExperiments(results, allExperiments, unserved, variables, activeLabelMap, appliedIds, activeFeatures, ids, activeLabels, config, this.appKey, this.userId, this.context);
        for (FeatureRule variable : results.getFeatureRules()) {
            // A forced rule always activates its feature. Otherwise every condition must hold and
            // strict mode must be off, and a null condition list counts as passing. For example,
            // with strict mode on and no force condition true, the rule is skipped even if its
            // conditions pass.
            if (anyConditionTrue(variable.getForceConditions(), config) || (allConditionsTrue(variable.getConditions(), config) && !strictMode)) {
                activeFeatures.add(variable.getFeature());
            }
        }
        // Every experiment that collectExperiments did not place in unserved is added to the
        // published active list.
        for (Map.Entry<Long, VariantState> experimentEntry : allExperiments.entrySet()) {
            if (!unserved.containsKey(experimentEntry.getKey())) {
                activeVariants.add(experimentEntry.getValue());
            }
        }
        this.storage.store(ids.getIds());
        // Snapshot and publish come last so listeners see a complete result.
        setSnapshot(newPayload, variables, features, appliedIds, activeLabelMap, alwaysActive, activeFeatures);
        publish(new ExperimentSet(unserved, activeVariants, -1L));
        Logger.logTaggedVerbose(TAG, strings[9] + alwaysActive);
        Logger.logTaggedInfo(TAG, strings[8]);
    }

    /**
     * A null evaluation counts as false, and an empty list gives false.
     */
    private static boolean anyConditionTrue(List<Condition> conditions, EvaluationContext config) {
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(config);
            if (result != null && result.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list gives true, and a null evaluation counts as false, so unknown
     * conditions block activation.
     */
    private static boolean allConditionsTrue(List<Condition> conditions, EvaluationContext config) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(config);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The collector is given the label filter and the permission filter, and the chained handler
     * runs both as listeners while the results are walked. The keys the collector gathers are
     * returned.
     */
    private static Set<String> evaluate(ServerConfig results, Set<Long> activeLabels, EvaluationContext config) {
        HashCollector state = new HashCollector();
        IdSetFilter labelFilter = new IdSetFilter(activeLabels);
        state.labels = labelFilter;
        Permissions conditionFilter = new Permissions(config);
        state.permissions = conditionFilter;
        ChainedHandler tracker = new ChainedHandler(state);
        tracker.addListener(labelFilter);
        tracker.addListener(conditionFilter);
        results.matches(tracker);
        return state.keys;
    }

    /**
     * Wires one visitor graph that is used for a single walk. BucketState, keyed by appKey and
     * userId, drives the traversal and feeds the paired emitter, experiment handler and id
     * recorder. BooleanSource combines the range, permission and label filters into one gate that
     * all three share. The range stack points back at the bucket state. All the fields must be
     * assigned before matches runs.
     */
    private static void collectExperiments(ServerConfig results, Map<Long, VariantState> realExperiments, Map<Long, VariantState> unserved, Map<String, VariableValue> variables, Set<Long> activeLabels, Map<String, Long> appliedIds, List<ConfigNode> activeFeatures, EventSink ids, Set<Long> labelsMap, EvaluationContext config, String appKey, String userId, AppConfig context) {
        ExperimentHandler experimentHandler = new ExperimentHandler(realExperiments, unserved, activeLabels, variables, appliedIds, activeFeatures, context);
        ExposureEmitter emitter = new ExposureEmitter(null);
        EventRecorder idRecorder = new EventRecorder(ids);
        PairVisitor all = new PairVisitor(emitter, new PairVisitor(experimentHandler, idRecorder));
        Permissions conditionFilter = new Permissions(config);
        RangeStack parentReference = new RangeStack();
        BooleanSource combined = new BooleanSource();
        IdSetFilter labelFilter = new IdSetFilter(labelsMap);
        IdentityStack experimentPath = new IdentityStack();
        BucketState prefix = new BucketState(appKey, userId, all);
        prefix.addListener(conditionFilter);
        prefix.addListener(labelFilter);
        prefix.addListener(parentReference);
        prefix.addListener(combined);
        prefix.addListener(experimentPath);
        combined.range = parentReference;
        combined.permissions = conditionFilter;
        combined.labels = labelFilter;
        parentReference.target = prefix;
        emitter.permissions = conditionFilter;
        emitter.labels = labelFilter;
        emitter.combined = combined;
        idRecorder.enabled = combined;
        experimentHandler.path = experimentPath;
        experimentHandler.active = combined;
        results.matches(prefix);
    }

    /**
     * The visitor writes features, applied ids and active features into the caller's collections.
     * The permission filter and the node stack are attached as listeners and also given to the
     * visitor, so they see the same walk.
     */
    private static void runSecondary(ServerConfig results, Map<String, VariableValue> features, Map<String, Long> appliedIds, List<ConfigNode> activeFeatures, EvaluationContext config, AppConfig context) {
        ExperimentVisitor visitor = new ExperimentVisitor(features, appliedIds, activeFeatures, context);
        StateNodeStack combiner = new StateNodeStack();
        visitor.source = combiner;
        Permissions frozen = new Permissions(config);
        visitor.permissions = frozen;
        results.matches(new ChainedHandler(visitor).addListener(frozen).addListener(combiner));
    }

    private static boolean isStaleOrChanged(ConfigPayload old, ConfigPayload newState) {
        // True for a missing old payload, a higher version, an old config that is not a
        // ServerConfig, or a differing session or app version. For example, versions 4 and 4 with
        // the same session and app version give false.
        return old == null || newState.getConfig().getVersion() > old.getConfig().getVersion() || !(old.getConfig() instanceof ServerConfig) || !newState.getSessionId().equals(old.getSessionId()) || !newState.getAppVersion().equals(old.getAppVersion());
    }

    public synchronized void addListener(TrackingListener listener) {
        this.listeners.add(listener);
    }

    private synchronized void publish(ExperimentSet experiments) {
        // Listeners are notified on the listener thread, while the tracker call with the checksum
        // happens on the calling thread.
        this.context.post(ThreadKind.LISTENER, new PublishExperimentsTask(this, experiments));
        this.transport.invoke(strings[16], getChecksum(), new Object[0]);
    }

    private synchronized void scheduleReset() {
        // Posts the reset notification to the listener thread instead of running it here.
        this.context.post(ThreadKind.LISTENER, new ResetNotificationTask(this));
    }

    private synchronized void notifySnapshotChange(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeReason reason) {
        // Posting means listeners receive the old and new snapshots later, on the listener thread.
        this.context.post(ThreadKind.LISTENER, new SnapshotChangeTask(this, oldSnapshot, newSnapshot, reason));
    }

    final boolean hasStateChanged() {
        // Compares by reference, so a different store holding equal content still counts as
        // changed.
        return this.stateRef.get() != this.initialState;
    }

    public ConfigPayload getCurrentPayload() {
        // Returns null when the current store has no payload.
        return this.stateRef.get().getPayload();
    }

    public synchronized Set<Long> getActiveIds() {
        StateSnapshot snap = this.snapshot.get();
        // Returns an empty set until a snapshot exists.
        return snap != null ? snap.getLabelIds() : Collections.emptySet();
    }
}
