/*
 * A single shared instance is configured by init and started by start, and later fetches of the
 * configured URLs are queued on the executor. A downloaded response is written to storedConfigFile
 * so loadStoredConfig can apply it on a later start, then it is applied on the executor and
 * onSyncFinished updates the flags. Flags change under the instance lock and are then published to
 * the data store as StateFlags outside it. Once shutdown sets stopped, requestSync and background
 * returns fetch nothing until init runs again.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

// Runs the metadata session: loads the stored metadata, downloads fresh metadata and keeps the metadata state flags.
// As a lifecycle listener it downloads again when the app returns from the background.
public class SessionController implements LifecycleListener {
    static final String TAG = SessionController.class.getSimpleName();
    private static final SessionController instance = new SessionController();

    // May take over a downloaded metadata response before it is applied.
    interface ResponseListener {
        void onResponse(JSONObject response);

        boolean isHandled();
    }

    ResponseListener responseListener;
    AppConfig appConfig;
    DataStore metadataStore;
    MessageHandler syncClient;
    /**
     * Optional. When set, each downloaded response is handed to saveRemoteState before it is
     * stored or applied.
     */
    StateCache killSwitch;

    private RequestManager requestManager;
    private Executor executor;
    private List<String> urls = new ArrayList<>();
    private File storedConfigFile;
    /**
     * Starts with PENDING, so getStateFlags reports STALE until metadata is applied.
     */
    private final EnumSet<SessionFlag> flags = EnumSet.of(SessionFlag.PENDING);
    /**
     * Counts downloads started but not yet finished. Reaching zero in finishRequest marks the
     * session COMPLETE.
     */
    private int requestsInFlight;
    private int completedRequests;
    private int failedRequests;
    /**
     * Set by shutdown and cleared by init. While set, requestSync returns without fetching.
     */
    private boolean stopped;

    static SessionController getInstance() {
        return instance;
    }

    // Setup: where metadata is applied, fetched from and stored; tasks run on the executor.
    synchronized void init(DataStore store, AppConfig config, RequestManager requestManager, List<String> urls,
                           File storedConfigFile, Executor executor) {
        this.metadataStore = store;
        this.appConfig = config;
        this.requestManager = requestManager;
        // The URL list is copied, so later changes to the caller's list do not change what is
        // fetched.
        this.urls = new ArrayList<>(urls);
        this.storedConfigFile = storedConfigFile;
        this.executor = executor;
        this.stopped = false;
    }

    void start() {
        // init must have run first, otherwise executor is null and this throws
        // NullPointerException.
        executor.execute(new SessionStartTask(this, appConfig));
    }

    synchronized EnumSet<StateFlag> getStateFlags() {
        // COMPLETE has no StateFlag and is skipped. For example, flags {PENDING, DOWNLOADING,
        // COMPLETE} give {STALE, DOWNLOADING}.
        EnumSet<StateFlag> result = EnumSet.noneOf(StateFlag.class);
        for (SessionFlag flag : flags) {
            if (flag.stateFlag != null) {
                result.add(flag.stateFlag);
            }
        }
        return result;
    }

    /**
     * All the changes are made under one lock so getStateFlags never sees a partial set. The store
     * is told afterwards, without this lock held.
     */
    void setStates(SessionFlag first, boolean firstOn, SessionFlag second, boolean secondOn, SessionFlag third, boolean thirdOn) {
        synchronized (this) {
            apply(first, firstOn);
            apply(second, secondOn);
            apply(third, thirdOn);
        }
        publishStates();
    }

    void setStates(SessionFlag first, boolean firstOn, SessionFlag second, boolean secondOn) {
        synchronized (this) {
            apply(first, firstOn);
            apply(second, secondOn);
        }
        publishStates();
    }

    private void apply(SessionFlag flag, boolean on) {
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    private void publishStates() {
        // Read once into a local. Before init the field is null and nothing is published.
        DataStore store = metadataStore;
        if (store != null) {
            store.updateMetadataState(getStateFlags());
        }
    }

    // The server told this SDK to stop: no further downloads, and the data store is shut down.
    void shutdown() {
        synchronized (this) {
            stopped = true;
        }
        // Clearing DOWNLOADING and STARTING publishes the final flags to the store before it is
        // shut down.
        setStates(SessionFlag.DOWNLOADING, false, SessionFlag.STARTING, false);
        metadataStore.shutdown();
    }

    // Applies the metadata saved by the last successful download; false if there is none or it cannot be read.
    boolean loadStoredConfig() {
        if (!storedConfigFile.exists()) {
            return false;
        }
        try {
            JSONObject stored = new JSONObject(readFile(storedConfigFile));
            // Reads the layout handleResponse writes: the response under metadata, plus urlsHash
            // and etag. Either of the last two may be absent and is then passed as null.
            ServerConfig config = ServerConfig.fromJson(stored.getJSONObject("metadata"), appConfig);
            metadataStore.recordEventWithCallback(config, stored.optString("urlsHash", null),
                    stored.optString("etag", null), null);
            return true;
        } catch (IOException | JSONException | EvaluationException e) {
            Logger.logWarningThrowable(TAG, "stored metadata unreadable", e);
            return false;
        }
    }

    void clearStoredConfig() {
        // A missing file is not an error, and a failed delete is only logged.
        if (storedConfigFile.exists() && !storedConfigFile.delete()) {
            Logger.logWarning(TAG, "could not delete " + storedConfigFile);
        }
    }

    void requestSync() {
        List<String> toFetch;
        synchronized (this) {
            // Nothing is fetched after shutdown or when init supplied no URLs. The list is copied
            // under the lock for use outside it.
            if (stopped || urls.isEmpty()) {
                return;
            }
            toFetch = new ArrayList<>(urls);
        }
        // List.hashCode depends only on the URLs and their order, so the same list always gives
        // the same hex tag. That tag is stored with the response as urlsHash.
        executor.execute(new UrlFetchTask(this, toFetch, requestManager, Integer.toHexString(toFetch.hashCode())));
    }

    void onRequestStart() {
        synchronized (this) {
            requestsInFlight++;
        }
        // Every start clears COMPLETE and sets DOWNLOADING, even while other downloads are already
        // running.
        setStates(SessionFlag.DOWNLOADING, true, SessionFlag.COMPLETE, false);
    }

    void finishRequest() {
        boolean idle;
        synchronized (this) {
            // An extra finish cannot drive the count negative. For example, one start followed by
            // two finishes leaves 0, not -1, so the next start still counts correctly.
            requestsInFlight = Math.max(0, requestsInFlight - 1);
            idle = requestsInFlight == 0;
        }
        if (idle) {
            // Only the last of several overlapping downloads marks the session complete. For
            // example, two starts and one finish leave DOWNLOADING set.
            setStates(SessionFlag.DOWNLOADING, false, SessionFlag.COMPLETE, true);
        }
    }

    synchronized void recordCompletion() {
        completedRequests++;
    }

    synchronized void recordFailure() {
        failedRequests++;
    }

    // A metadata document arrived: keep it for the next start, then apply it on the executor.
    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        if (killSwitch != null) {
            // The remote state is saved before the response is stored or applied.
            killSwitch.saveRemoteState(response);
        }
        try {
            JSONObject stored = new JSONObject();
            stored.put("metadata", response);
            stored.put("urlsHash", urlsHash);
            // With no ETag header the value is null, and JSONObject.put then removes the key, so
            // loadStoredConfig later reads null.
            stored.put("etag", connection.getHeaderField("ETag"));
            writeFile(storedConfigFile, stored.toString());
        } catch (IOException | JSONException e) {
            // A storage failure only loses the cached copy. The response is still applied below.
            Logger.logWarningThrowable(TAG, "could not store metadata", e);
        }
        executor.execute(new ResponseHandlerTask(this, response, connection, urlsHash));
    }

    void handleFailureResponse(HttpURLConnection connection) {
        int code;
        try {
            // getResponseCode can throw when no response was read, and the log then shows -1.
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = -1;
        }
        Logger.logTaggedWarning(TAG, "metadata request failed with HTTP " + code + " (" + failedRequests + " failures)");
    }

    void handleCancelled() {
        Logger.logTaggedDebug(TAG, "metadata request cancelled");
    }

    void handleError() {
        Logger.logTaggedWarning(TAG, "metadata request could not complete");
    }

    // The downloaded metadata was applied (or taken over by the response listener when not applied).
    void onSyncFinished(boolean applied) {
        if (applied) {
            // An applied result clears PENDING, so STALE is no longer reported, and a refresh task
            // is queued.
            setStates(SessionFlag.PENDING, false, SessionFlag.COMPLETE, true);
            executor.execute(new SyncRefreshTask(this, appConfig));
        } else {
            // PENDING stays set here, so STALE keeps being reported, while STARTING is cleared.
            setStates(SessionFlag.COMPLETE, true, SessionFlag.STARTING, false);
        }
    }

    @Override
    public void onForeground(android.app.Activity activity) {
    }

    @Override
    public void onReturnFromBackground(android.app.Activity activity) {
        boolean willRefresh;
        synchronized (this) {
            // The refresh decision mirrors requestSync's own check, so the store is told whether a
            // fetch is about to start.
            willRefresh = !stopped && !urls.isEmpty();
        }
        if (metadataStore != null && !stopped) {
            metadataStore.setRefreshing(willRefresh);
        }
        requestSync();
    }

    @Override
    public void onBackground() {
    }

    private static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is read and decoded as UTF-8.
            return new String(ImageDownloader.readAll(in), "UTF-8");
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        // The content is written to a sibling .tmp file and then renamed over the target, so the
        // target is replaced in one rename instead of being rewritten in place.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes("UTF-8"));
        }
        // A failed rename becomes an IOException, which handleResponse catches and logs.
        if (!temp.renameTo(file)) {
            throw new IOException("could not replace " + file);
        }
    }
}
