/*
 * Keeps the client side of a message channel to a remote endpoint: it decides when the
 * MessageSender may connect, routes each incoming server message by its type, and builds outgoing
 * JSON messages. Connection is allowed only while the holder is not stopped, not disabled, not
 * paused and sync is allowed. The foreground listener, the setters and the sender's error callback
 * each re-run that check through connectIfAllowed. Outgoing messages sent through sendOrQueue wait
 * in a bounded queue until the server's activation message arrives or the DataStore reports a
 * state change. Both of those drain the queue.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantStateHolder {
    final String appKey;
    final String userId;
    final String sdkKey;
    private final String endpoint;
    /**
     * Package-visible and mutable; the constructor hands the same instance to MessageSender when
     * building it.
     */
    AppConfig config;
    final MessageSender sender;
    private final DataStore store;
    private final SessionController controller;
    /**
     * Null until setHandler is called, so each branch of handleMessage that delegates to it checks
     * for null first.
     */
    MessageHandler handler;
    private boolean disabled;
    private boolean syncAllowed;

    /**
     * Makes the connection banner, the optional status message and the endpoint debug line happen
     * once per holder, not on every reconnect.
     */
    private boolean reported = false;
    /**
     * Holds messages built before activation, in the order added; created with a capacity argument
     * of 10.
     */
    private final PendingQueue<JSONObject> pending = new PendingQueue<>(10);
    /**
     * Set to true by the activation branch of handleMessage; while false, sendOrQueue queues
     * instead of sending.
     */
    private boolean active = false;
    /**
     * Starts true, so connectIfAllowed refuses to connect until setPaused(false) runs, for example
     * from the foreground callback in attachEventSource.
     */
    private boolean paused = true;
    /**
     * Set by stop() and cleared by no method here, so after stop() every later connect attempt
     * returns early.
     */
    private boolean stopped = false;
    private boolean notifyOnError;

    static final String TAG;

    /**
     * Public and static, so it is shared by all instances; when true, the branches below that
     * would otherwise return carry on into the code that follows them.
     */
    public static boolean interruptFlag;

    private static final String[] STRINGS;

    static {
        // Fills a 71-slot table at class load, one decode call per slot; the indexes are used
        // throughout as JSON keys, message types and log texts.
        String[] strings = new String[71];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        STRINGS = strings;
        // Used as the tag for every log call in the class.
        TAG = VariantStateHolder.class.getSimpleName();
    }

    // Reverses the XOR encoding of the string table; always touches the first character.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int key;
            // The key depends only on position modulo 5, so it repeats every five characters;
            // position 7, for example, takes the case 2 key. Applying the same XOR again gives
            // back the input, and intern() makes equal results share one instance.
            switch (position % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    public VariantStateHolder(String appKey, String userId,
                              String sdkKey,
                              String endpoint,
                              InfoSource infoSource,
                              DataStore store,
                              SessionController controller,
                              AppConfig config,
                              boolean disabled,
                              boolean syncAllowed,
                              boolean notifyOnError) {
        this.appKey = appKey;
        this.userId = userId;
        this.sdkKey = sdkKey;
        this.endpoint = endpoint;
        // The error listener calls reconnect, so a network failure re-runs the connection checks
        // rather than reconnecting unconditionally. The constructor parameter config is passed
        // here before the field is assigned.
        sender = new MessageSender(endpoint, infoSource, new MessageSender.NetworkErrorListener() {
            @Override
            public void onError() {
                reconnect();
            }
        }, config);
        this.store = store;
        this.controller = controller;
        this.config = config;
        this.disabled = disabled;
        this.syncAllowed = syncAllowed;
        this.notifyOnError = notifyOnError;

        // Any state change in the store flushes the pending queue, even before the server has
        // activated this holder.
        store.addStateListener(new DataStore.StateListener() {
            @Override
            public void onStateChanged(String state) {
                drainPending();
            }
        });

        // Each construction flips the shared FlowFlags.toggled value while interruptFlag is set.
        if (interruptFlag) {
            FlowFlags.toggled = !FlowFlags.toggled;
        }
    }

    /**
     * Used by the sender's error listener; a reconnect happens only if all the conditions in
     * connectIfAllowed still hold.
     */
    public synchronized void reconnect() {
        connectIfAllowed();
    }

    /**
     * Synchronized so that sendOrQueue reads the value written by the activation branch of
     * handleMessage.
     */
    private synchronized void setActive(boolean active) {
        this.active = active;
    }
    private synchronized boolean isActive() {
        return active;
    }

    /**
     * Maps app foreground and background to setPaused(false) and setPaused(true); the finishing
     * flag from onBackground is ignored.
     */
    public void attachEventSource(EventSource source) {
        source.addListener(new EventSource.AppForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                setPaused(false);
            }

            @Override
            public void onBackground(Activity activity, boolean finishing) {
                setPaused(true);
            }
        });
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Pausing disconnects at once; resuming only asks connectIfAllowed, which can still refuse if
     * the holder is stopped, disabled or not allowed to sync.
     */
    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            disconnect();
            if (!interruptFlag) {
                return;
            }
        }
        connectIfAllowed();
    }

    public synchronized void setDisabled(boolean disabled) {
        // Returns early when the value is unchanged, so repeated calls cause no extra disconnect
        // or connect.
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            disconnect();
            if (!interruptFlag) {
                return;
            }
        }
        connectIfAllowed();
    }

    public synchronized void setSyncAllowed(boolean syncAllowed) {
        // Same no-change guard as setDisabled, with the directions reversed: enabling sync tries
        // to connect, disabling it disconnects.
        if (this.syncAllowed == syncAllowed) {
            return;
        }
        this.syncAllowed = syncAllowed;
        if (syncAllowed) {
            connectIfAllowed();
            if (!interruptFlag) {
                return;
            }
        }
        disconnect();
    }

    public synchronized void stop() {
        stopped = true;
        disconnect();
    }

    private void disconnect() {
        sender.disconnect();
    }

    /**
     * Checks stopped, disabled, paused and syncAllowed in that order; any one of them blocks the
     * connect. The status message goes through sendOrQueue, so it is queued if the server has not
     * activated yet.
     */
    private synchronized void connectIfAllowed() {
        if (stopped) {
            return;
        }
        if (disabled) {
            return;
        }
        if (paused) {
            return;
        }
        if (!syncAllowed) {
            return;
        }
        if (!reported) {
            String message = String.format(STRINGS[61], sdkKey);
            Logger.logTaggedInfo(TAG, message);
            if (notifyOnError) {
                sendStatusMessage(STRINGS[60]);
            }
            Logger.logDebug(TAG, STRINGS[59] + endpoint);
            reported = true;
        }
        sender.connect();
    }

    /** Dispatches a message received from the server by its type. */
    public void handleMessage(JSONObject msg, AppConfig appConfig) {
        // A null type drops the connection through resetConnection rather than dispatching.
        String type = msg.optString(STRINGS[15]);
        if (type == null) {
            Logger.logError(TAG, STRINGS[39]);
            sender.resetConnection();
            if (!interruptFlag) {
                return;
            }
        }

        // Each type check handles its message and returns, so an unmatched type falls through to
        // the warning and connection reset at the end of the method.
        if (type.equals(STRINGS[27])) {
            store.flushEvents();
            // For this type a missing handler ends the call silently after the store flush; the
            // other handler branches log a warning instead.
            if (handler == null) {
                return;
            }
            handler.refresh();
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[25])) {
            logReceivedData(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[30])) {
            // handleUnsupported always throws, so this message type ends with an
            // UnsupportedOperationException thrown to the caller.
            handleUnsupported(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[32])) {
            reloadStore();
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[19])) {
            // no action required
            return;
        }
        if (type.equals(STRINGS[18])) {
            controller.shutdown();
            if (!interruptFlag) {
                return;
            }
        }
        // Delegating branches share one pattern: warn and return if no handler is set, otherwise
        // pass the whole message on.
        if (type.equals(STRINGS[45])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[35]);
                if (!interruptFlag) {
                    return;
                }
            }
            handler.handleCommand(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[20])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[38]);
                if (!interruptFlag) {
                    return;
                }
            }
            handler.handleUpdate(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[33])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[28]);
                if (!interruptFlag) {
                    return;
                }
            }
            handler.handleSelection(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[16])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[24]);
                if (!interruptFlag) {
                    return;
                }
            }
            handler.handleResponse(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[47])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[17]);
                if (!interruptFlag) {
                    return;
                }
            }
            // The state is applied before refresh so that the refresh sees the new state.
            handler.handleState(msg);
            handler.refresh();
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[26])) {
            // The flag is set before draining, so sendOrQueue calls made during or after the drain
            // send directly instead of queuing.
            setActive(true);
            DebugMode.activate();
            drainPending();
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[40])) {
            if (handler == null) {
                Logger.logUnrecordedWarning(TAG, STRINGS[23]);
                if (!interruptFlag) {
                    return;
                }
            }
            handler.handleEvent(msg);
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[46])) {
            try {
                // The parsed config is recorded in the store first, so the EvaluationContext built
                // next from the store's getters includes it.
                EventsList settings = EventsList.fromJson(msg.getJSONObject(STRINGS[21]), appConfig);
                store.recordEventDirect(settings.getConfig());
                sendRecords(settings.getRecords(), new EvaluationContext(
                        store.getApptimizeConfig(),
                        store.getSettingsMap(),
                        store.getAllSettings(),
                        store.getBoolFlags(),
                        store.getCustomAttributes(),
                        store.getComponentSets(),
                        store.getCurrentSession(),
                        -1));
                return;
            } catch (ConfigException e) {
                Logger.logWarningThrowable(TAG, STRINGS[42], e);
                return;
            } catch (JSONException e) {
                Logger.logWarningThrowable(TAG, STRINGS[43], e);
                if (!interruptFlag) {
                    return;
                }
            }
        }
        if (type.equals(STRINGS[41])) {
            sendKeys();
            if (!interruptFlag) {
                return;
            }
        }
        if (type.equals(STRINGS[22])) {
            // optInt gives 0 for a missing field, so only an explicit 8 stops the holder for good.
            // The warning adds the sender's device id only when it differs from DeviceInfo's id,
            // otherwise an empty suffix. Any other value logs the message and resets the
            // connection.
            if (msg.optInt(STRINGS[37]) == 8) {
                stop();
                final String deviceIdForLogging = DeviceInfo.getDeviceId().equals(this.sender.getDeviceId()) ? "" : STRINGS[29] + this.sender.getDeviceId();
                Logger.logTaggedWarning(TAG, STRINGS[44]
                        + deviceIdForLogging
                        + STRINGS[36]);
                if (!interruptFlag) {
                    return;
                }
            }
            Logger.logTaggedUnrecordedWarning(TAG, STRINGS[31] + msg);
            sender.resetConnection();
            if (!interruptFlag) {
                return;
            }
        }
        // Reached by unrecognized types: logs the whole message and resets the connection.
        Logger.logTaggedUnrecordedWarning(TAG, STRINGS[34] + msg);
        sender.resetConnection();
    }

    public boolean isConnected() {
        return sender.isConnected();
    }

    /**
     * Wraps the payload in an envelope with a fixed type entry and sends it at once, whatever the
     * activation state. A JSON failure is logged and the message is dropped.
     */
    public void send(JSONObject msg) {
        JSONObject toSend = new JSONObject();
        try {
            toSend.put(STRINGS[50], STRINGS[49]);
            toSend.put(STRINGS[52], msg);
            sender.send(toSend);
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, STRINGS[51], e);
        }
    }

    /**
     * Before activation the message waits in pending; after activation it goes out through send.
     */
    public void sendOrQueue(JSONObject msg) {
        if (isActive()) {
            send(msg);
            if (!interruptFlag) {
                return;
            }
        }
        pending.add(msg);
    }

    /**
     * Sends every drained message through send without checking the active flag, so a store state
     * change can release queued messages before activation.
     */
    private void drainPending() {
        for (JSONObject pendingMessage : pending.drain()) {
            send(pendingMessage);
            if (interruptFlag) {
                return;
            }
        }
    }

    /** Logs the data field of a received message. */
    public void logReceivedData(JSONObject msg) {
        try {
            String data = msg.getString(STRINGS[1]);
            Logger.logUnrecordedInfo(TAG, STRINGS[2] + data);
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, STRINGS[0], e);
        }
    }

    /**
     * Always throws; the message argument is not read.
     */
    private void handleUnsupported(JSONObject msg) {
        throw new UnsupportedOperationException(STRINGS[48]);
    }

    private void reloadStore() {
        store.flushEvents();
    }

    /**
     * Sent directly through send, bypassing the queue, so an event sent before activation goes out
     * at once. The metadata map is converted into a nested JSONObject.
     */
    public void sendEvent(String eventName,
                          TrackedEvent event,
                          Map<String, Object> metaData) {

        try {
            JSONObject toSend = new JSONObject();
            toSend.put(STRINGS[57], STRINGS[58]);
            toSend.put(STRINGS[56], eventName);
            toSend.put(STRINGS[54], event.getKey());
            toSend.put(STRINGS[53], new JSONObject(metaData));
            send(toSend);
        } catch (JSONException e) {
            Logger.logError(TAG, STRINGS[55]);
        }
    }

    /**
     * Queued through sendOrQueue, so a status sent from connectIfAllowed before activation waits
     * for the drain.
     */
    public void sendStatusMessage(String code) {

        try {
            JSONObject toSend = new JSONObject();

            toSend.put(STRINGS[3], STRINGS[4]);
            toSend.put(STRINGS[5], code);

            sendOrQueue(toSend);
        } catch (JSONException ignored) {
            Logger.logError(TAG, STRINGS[6]);
        }
    }

    /**
     * The Analytics entry is logged once the message has been handed to sendOrQueue, whether it
     * was sent or queued.
     */
    public void sendTimestamp(long timeInMilliseconds) {
        try {
            JSONObject toSend = new JSONObject();

            toSend.put(STRINGS[65], STRINGS[66]);
            toSend.put(STRINGS[63], timeInMilliseconds);

            sendOrQueue(toSend);

            Analytics.logMessage(STRINGS[64]);
        } catch (JSONException ignored) {
            Logger.logError(TAG, STRINGS[62]);
        }
    }

    /**
     * Records whose variant id is null are skipped; for example, three records with one null id
     * give an array of two entries. Every entry shares the one context passed in.
     */
    public void sendRecords(List<ChangeSerializer> records,
                            EvaluationContext experimentState){
        try {
            JSONObject recordsJSON = new JSONObject();
            recordsJSON.put(STRINGS[67], STRINGS[70]);
            JSONArray recordEntryArray = new JSONArray();

            for (ChangeSerializer record : records) {
                Long variantId = record.getVariantId();
                if (variantId != null || interruptFlag) {
                    recordEntryArray.put(new RecordEntry(this, variantId, record, experimentState));
                }
                if (interruptFlag) {
                    break;
                }
            }

            recordsJSON.put(STRINGS[68], recordEntryArray);
            send(recordsJSON);
        } catch (JSONException ignored) {
            Logger.logError(TAG, STRINGS[69]);
        }
    }

    /**
     * Sends only the user property names, not their values, and goes through sender.send without
     * the envelope that send adds. An empty map yields an empty array.
     */
    public void sendKeys() {
        try {
            JSONObject propertyNamesJSON = new JSONObject();
            propertyNamesJSON.put(STRINGS[10], STRINGS[9]);
            JSONArray propertyNameArray = new JSONArray();

            Map<String, ?> userProperties = store.getSettingsByKey(SettingKey.USER_PROPERTIES);
            for (String propertyName : userProperties.keySet()) {
                propertyNameArray.put(propertyName);
                if (interruptFlag) {
                    break;
                }
            }
            propertyNamesJSON.put(STRINGS[8], propertyNameArray);
            sender.send(propertyNamesJSON);
        } catch (JSONException ignored) {
            Logger.logError(TAG, STRINGS[7]);
        }
    }

    /**
     * Each registry value is cast to a list of ApptimizeVar, and all lists are flattened into one
     * array of entries holding the current and default values. The result is sent raw through
     * sender.send.
     */
    @SuppressWarnings("unchecked")
    public void sendVariables() {
        try {
            JSONObject variablesJSON = new JSONObject();
            variablesJSON.put(STRINGS[13], STRINGS[12]);
            JSONArray variableArray = new JSONArray();

            Iterator<?> variableLists = VariableRegistry.getRegistry().values().iterator();
            while (variableLists.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) variableLists.next()) {
                    String value = VariableUtils.stringValue(variable);
                    Object defaultValue = VariableUtils.defaultValue(variable);
                    variableArray.put(new VariableEntry(this, variable, value, defaultValue));
                    if (interruptFlag) {
                        break;
                    }
                }
                if (interruptFlag) {
                    break;
                }
            }

            variablesJSON.put(STRINGS[14], variableArray);
            sender.send(variablesJSON);
        } catch (JSONException ignored) {
            Logger.logError(TAG, STRINGS[11]);
        }
    }
}
