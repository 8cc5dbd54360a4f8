/*
 * Serializes the results once into a UTF-8 JSON body and posts it to each target in turn until one
 * answers 2xx, returning that open connection. Separately, a scheduled task asks the attached
 * DataStore to publish pending results; scheduleFlush delays it by the flush delay, flushNow runs
 * it at once and shutdown cancels it.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Uploads the data store's pending results to the results server, soon after changes or at once. */
class ExperimentSyncManager {
    static final String TAG = "ExperimentSyncManager";

    private final String appKey;
    private final long flushDelayMillis;
    private final int timeoutMillis;
    private final DelayedScheduler scheduler;
    /**
     * Volatile so the task's thread sees the store set by attach; before attach the task does
     * nothing.
     */
    private volatile DataStore store;

    ExperimentSyncManager(AppConfig config, String appKey, long flushDelayMillis, int timeoutMillis) {
        this.appKey = appKey;
        this.flushDelayMillis = flushDelayMillis;
        this.timeoutMillis = timeoutMillis;
        this.scheduler = config.createScheduler(new BaseTask() {
            @Override
            public void run() {
                DataStore s = store;
                if (s != null) {
                    s.publishPendingResults();
                }
            }
        });
    }

    void attach(DataStore store) {
        this.store = store;
    }

    /** Flushes within the flush delay (an earlier scheduled flush stays). */
    void scheduleFlush() {
        scheduler.scheduleAfter(flushDelayMillis);
    }

    void flushNow() {
        scheduler.runNow();
    }

    void shutdown() {
        scheduler.cancel();
    }

    /**
     * Posts the results to the first target that accepts them.
     * @return the accepting connection, or null if none did
     */
    HttpURLConnection upload(List targets, ConfigPayload snapshot, ExperimentSet payload, Map<String, Object> cachedSettings,
                             Map<String, Object> savedSettings, long sequence, List<JSONObject> events, StateSnapshot state) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("userId", snapshot.getUserId());
            json.put("sessionId", snapshot.getSessionId());
            json.put("appVersion", snapshot.getAppVersion());
            // -1 marks a snapshot without a config.
            json.put("metadataVersion", snapshot.getConfig() != null ? snapshot.getConfig().getVersion() : -1);
            json.put("sequence", sequence);
            json.put("metrics", payload.toJson());
            json.put("cachedSettings", JsonUtils.toJsonObject(cachedSettings));
            json.put("savedSettings", JsonUtils.toJsonObject(savedSettings));
            json.put("events", new JSONArray(events));
            // Enrolled ids are only sent when a state snapshot is given.
            if (state != null) {
                json.put("enrolledTestIds", new JSONArray(state.getLabelIds()));
            }
            // Built once before the loop so every target gets identical bytes.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Results not serializable", e);
            // A body that cannot be built means no target is tried.
            return null;
        }
        for (Object target : targets) {
            HttpURLConnection connection = null;
            try {
                // Each target becomes a URL through its string form; a target that is not a valid
                // URL throws MalformedURLException, an IOException, and the loop moves on.
                connection = (HttpURLConnection) new URL(String.valueOf(target)).openConnection();
                // The same timeout bounds connecting and each read, per target.
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream before reading the status finishes the request body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    // The accepted connection is returned open; refused or failed ones are
                    // disconnected before the next target.
                    return connection;
                }
                Logger.logWarning(TAG, "Upload to " + target + " refused: HTTP " + code);
                connection.disconnect();
            } catch (IOException e) {
                Logger.logWarningThrowable(TAG, "Upload to " + target + " failed", e);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Null also when targets is empty.
        return null;
    }
}
