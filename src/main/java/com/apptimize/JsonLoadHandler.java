/*
 * Restores the saved experiment results under the entry name "experimentResults", which
 * JsonSaveHandler also uses. It parses the stored JSON into an ExperimentSet and swaps it into the
 * DataSyncManager.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores the stored experiment results into a DataSyncManager.
 */
class JsonLoadHandler implements CacheEntryHandler<JSONObject> {
    static final String NAME = "experimentResults";
    private final DataSyncManager manager;
    private final AppConfig context;

    JsonLoadHandler(DataSyncManager manager, AppConfig context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void load(JSONObject value) {
        try {
            ExperimentSet loaded = ExperimentSet.fromJson(value, context);
            // The new set is assigned while holding the manager's lock, so code that synchronizes
            // on the manager sees either the old set or the new one whole.
            synchronized (manager) {
                manager.state = loaded;
            }
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(DataSyncManager.TAG, NAME, e);
            // On a parse failure the error is logged and reported, and the manager keeps its
            // current state.
            context.getErrorReporter().report(EventPriority.ERROR, e);
        }
    }
}
