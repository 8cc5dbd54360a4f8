/*
 * Holds the current experiment set and keeps it in step with a persistent cache, a state tracker
 * and a remote sender. The constructor wires load and save handlers into the cache, builds the
 * tracker and sender, then reloads persisted data. Mutators run under the object lock, replace the
 * ExperimentSet with a higher-versioned one and report the new checksum to the tracker. When the
 * service is not running, update() forwards serialized state to the remote sender instead of
 * applying it locally. After pause(), applyState, removeRecord, recordDouble and updateDouble
 * return without changes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class DataSyncManager implements SyncedState {
    static final String TAG = DataSyncManager.class.getSimpleName();

    private final PersistentCache eventManager;
    private RemoteSender remoteSender;
    private EventTracker syncer;
    private AppConfig context;
    /**
     * Set only by pause() and read inside the locked mutators, so they stop changing state once
     * paused.
     */
    private volatile boolean disabled = false;
    /**
     * Replaced with a new instance on each version change instead of being altered in place, apart
     * from refresh and assignment updates on individual experiments.
     */
    ExperimentSet state = new ExperimentSet();
    /**
     * Highest version accepted by applyState; starting at -1 lets a first update with version 0 or
     * higher through.
     */
    long lastVersion = -1;

    public DataSyncManager(StoreFactory storeFactory, AppConfig aContext) {
        this.context = aContext;
        this.eventManager = new PersistentCache(this, storeFactory, aContext);

        this.eventManager.addEntry(PersistentCache.jsonKey, new JsonLoadHandler(this, aContext));
        this.eventManager.addEntry(PersistentCache.longKey, new LongLoadHandler(this));
        this.eventManager.addEntry(PersistentCache.jsonKey, new JsonSaveHandler(this, aContext));

        // If a reflective lookup fails, both the tracker and the sender are rebuilt with no
        // registrations, so construction still completes.
        try {
            syncer = new EventTrackerBuilder(this)
                    .register(STRINGS[5], DataSyncManager.class.getDeclaredMethod("", long.class))
                    .register(STRINGS[2], DataSyncManager.class.getDeclaredMethod("", String.class, double.class))
                    .register(STRINGS[3], DataSyncManager.class.getDeclaredMethod("", String.class, double.class))
                    .build(aContext.getServiceManager());
            remoteSender = new RemoteSenderBuilder(this)
                    .register(STRINGS[1], DataSyncManager.class.getDeclaredMethod("", Map.class))
                    .build(aContext.getServiceManager());
        } catch (NoSuchMethodException e) {
            Logger.logUnrecordedInfoThrowable(TAG, STRINGS[4], e);
            syncer = new EventTrackerBuilder(this).build(aContext.getServiceManager());
            remoteSender = new RemoteSenderBuilder(this).build(aContext.getServiceManager());
        }

        // Loads persisted entries through the handlers added above, so it must run after the
        // addEntry calls.
        reload();
    }

    @Override
    public long getChecksum() {
        try {
            // The checksum is computed from the JSON form of the whole state, so any change to
            // experiments or items changes its input.
            return ArgumentChecker.toLong(JsonUtils.toMap(state.toJson()));
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, STRINGS[20], e);
            context.getErrorReporter().report(EventPriority.ERROR, e);
            // Callers get 0 when serialization fails; the error is also logged and reported.
            return 0;
        }
    }

    @Override
    public void reload() {
        this.eventManager.loadAll();
    }

    @Override
    public void save() {
        context.getServiceManager().checkService();
        this.eventManager.scheduleSaveDefault();
    }

    @Override
    public void reset() {
        context.getServiceManager().checkService();
        this.syncer.notifyStateReplaced(getChecksum());
    }

    public synchronized void pause() {
        disabled = true;

        this.eventManager.pause();
    }

    protected synchronized ExperimentSet getState() {
        return this.state;
    }

    protected synchronized long getLastVersion() {
        return this.lastVersion;
    }

    protected synchronized void applyState(ExperimentSet update) {
        if (disabled) {
            return;
        }
        context.getServiceManager().checkService();
        // A negative version is a caller error and throws; an older version is logged and dropped,
        // and an equal version is treated as a duplicate that only warns.
        if (update.getVersion() < 0) {
            throw new IllegalStateException(STRINGS[15]);
        }
        if (update.getVersion() < lastVersion) {
            Logger.logTaggedError(TAG, STRINGS[14]);
            return;
        }
        if (update.getVersion() == lastVersion) {
            Logger.logWarning(TAG, STRINGS[16]);
            return;
        }
        // The version is recorded before filtering, so a repeat of this update is dropped even if
        // the state below does not change.
        lastVersion = update.getVersion();
        boolean originalHadState = false;
        // Collects the current items whose keys are absent from the update; the update's own items
        // serve only as a key set. Example: current keys {1,2,3} and update keys {2} give items
        // [1,3] and originalHadState true.
        List<VariantState> items = new ArrayList<VariantState>();
        {
            Set<Long> symbols = new HashSet<Long>();
            for (VariantState remote : update.getItems()) {
                symbols.add(remote.variantConfig.getKey());
            }
            for (VariantState stale : this.state.getItems()) {
                if (symbols.contains(stale.variantConfig.getKey())) {
                    originalHadState = true;
                } else {
                    items.add(stale);
                }
            }
        }
        // State changes only when some current item matched. With state version 5 and update
        // version 7 the filtered set gets version 6; when the versions are equal, the version
        // rises by one unless no items remain.
        if (originalHadState) {
            if (this.state.getVersion() != update.getVersion()) {
                this.state = new ExperimentSet(this.state.getExperiments(), items, this.state.getVersion() + 1);
            } else {
                if (!items.equals(this.state.getItems())) {
                    this.state = new ExperimentSet(this.state.getExperiments(), items, this.state.getVersion() + (items.isEmpty() ? 0 : 1));
                }
            }
        }
        // Reported even when nothing matched, so the tracker hears of every accepted version.
        this.syncer.recordState(getChecksum());
    }

    protected synchronized void removeRecord(long testId) {
        // Logged before the disabled check, so calls made while paused are still logged.
        Analytics.logSimple(STRINGS[6], testId);
        if (disabled) {
            return;
        }
        VariantState experimentState = state.getExperiments().get(testId);
        Analytics.logValue(STRINGS[7], experimentState);
        // An unknown test ID leaves the version and the tracker untouched.
        if (experimentState == null) {
            return;
        }
        experimentState.refresh();

        bumpVersion();
        syncer.recordCall(STRINGS[8], getChecksum(), testId);
    }

    protected synchronized void recordDouble(String key, double delta) {
        if (disabled) {
            return;
        }
        // Applies the delta to each experiment's assignment; with no experiments the version is
        // still bumped and the call still recorded.
        for (VariantState experiment : this.state.getExperiments().values()) {
            Logger.logTaggedVerbose(TAG, STRINGS[19] + experiment.variantConfig.getVariantName() + STRINGS[17]);
            experiment.assignment.recordDouble(key, delta);
        }

        bumpVersion();
        syncer.recordCall(STRINGS[18], getChecksum(), key, delta);
    }

    protected synchronized void updateDouble(String key, double delta) {
        if (disabled) {
            return;
        }
        // Same pattern as recordDouble, but through updateDouble on each assignment.
        for (VariantState experiment : this.state.getExperiments().values()) {
            Logger.logTaggedVerbose(TAG, STRINGS[13] + experiment.variantConfig.getVariantName() + STRINGS[11]);
            experiment.assignment.updateDouble(key, delta);
        }

        bumpVersion();
        syncer.recordCall(STRINGS[12], getChecksum(), key, delta);
    }

    synchronized private void bumpVersion() {
        // Builds a new set from the existing experiments and items one version higher rather than
        // changing the version in place.
        this.state = new ExperimentSet(this.state.getExperiments(), this.state.getItems(), this.state.getVersion() + 1);
    }

    /**
     * @param experiments May be null, indicating that it should remain unchanged
     */
    protected synchronized void update(Map<Long, VariantState> experiments, List<VariantState> neverInExperiments) {
        // A null argument falls back to the current experiments or items, so a caller can replace
        // just one of the two.
        if (experiments == null) {
            experiments = this.state.getExperiments();
        }
        if (neverInExperiments == null) {
            neverInExperiments = this.state.getItems();
        }
        // Without a running service the state is serialized with version -1 and handed to
        // applyRemote, which sends it through the remote sender while the service is still down;
        // local state stays as it was.
        if (!context.getServiceManager().isServiceRunning()) {
            try {
                this.applyRemote(JsonUtils.toMap(new ExperimentSet(experiments, neverInExperiments, -1).toJson()));
            } catch (JSONException e) {
                Logger.logWarning(TAG, STRINGS[0]);
                context.getErrorReporter().report(EventPriority.ERROR, e);
            }
            return;
        }

        // On the local path the new set takes the version after the current one, and a save is
        // scheduled.
        long nextVersion = state.getVersion() + 1;
        state = new ExperimentSet(experiments, neverInExperiments, nextVersion);
        if (context.getServiceManager().isServiceRunning()) {
            eventManager.scheduleSaveDefault();
        }
    }

    synchronized private void applyRemote(Map<Object, Object> update) {
        // With the service running, the map is parsed back into an ExperimentSet and passed to
        // update(), which then takes its local branch; otherwise the map goes to the remote
        // sender.
        if (context.getServiceManager().isServiceRunning()) {
            try {
                ExperimentSet value = ExperimentSet.fromJson(JsonUtils.toJsonObject(update), context);

                update(value.getExperiments(), value.getItems());
                return;
            } catch (JSONException e) {
                Logger.logWarning(TAG, STRINGS[10]);
                context.getErrorReporter().report(EventPriority.ERROR, e);
                return;
            }
        }
        remoteSender.send(STRINGS[9], update);
    }

    /**
     * Filled by the static block below, one decoded entry per index, matching the length of the
     * encoded table.
     */
    private static final String[] STRINGS = new String[21];

    // Decodes the string table; each entry is XOR-ed with a repeating five-value key.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        int[] key = {76, 83, 90, 7, 74};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int k = 0;
            while (k < chars.length) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
                k++;
            }
            STRINGS[n] = new String(chars).intern();
        }
    }
}
