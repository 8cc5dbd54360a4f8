package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ServiceManager {

    /**
     * Constructor
     */
    public ServiceManager(EventDispatcher listener) {
        // store listener
        this.listener = listener;

        // default storage provider until the context is loaded
        this.storage = new DefaultStoreLock();
        this.handlers = new HashMap<String, EventTracker>();

        // default engine
        engine = new DefaultServiceClient(this);
        // default messenger channel
        serviceMessenger = new DefaultMessengerChannel();
    }

    /**
     * Register a named handler
     * @param name to respond to
     * @param handler handler
     */
    public void registerHandler(String name, EventTracker handler) {
        handlers.put(name, handler);
    }

    /**
     * Start the manager. Passing the application context allows for persistent storage.
     * @param context calling context
     */
    public void start(Context context) {
        // make sure we can get applicaiton context
        if(!(context instanceof Application))
            throw new IllegalArgumentException(strings[1]);

        // store the context
        this.context = context;

        this.storage = new FileStoreLock(new File(context.getFilesDir(), strings[0]));

        // mark started
        started = true;

        // only the service process gets a messenger channel
        if(isServiceRunning())
            serviceMessenger = new ServiceMessengerChannel(this, context, listener);
        else
            serviceMessenger = null;

        instance = this;
        ServiceClientBase previous = engine;
        engine = new ServiceClient(this, context, listener);
        engine.bindService();
        if (previous instanceof DefaultServiceClient)
            ((DefaultServiceClient) previous).replayTo(engine);
    }

    /**
     * Take current messenger or null
     * @return the messenger, or null if not started or not in the service process
     */
    public Messenger getMessenger() {
        if (!started || serviceMessenger == null)
            return null;
        return serviceMessenger.getMessenger();
    }

    /**
     * Is the manager started?
     * @return true if the service manager has started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Take currently cached state
     * @return true if running in the service process, or if not started yet
     */
    public boolean isServiceRunning() {
        // return true if not started
        if (!started)
            return true;

        // check if hasn't already checked assigned
        if (!serviceChecked) {
            // get service process name
            String cls = ApptimizeService.class.getName();
            String serviceProcess = AppInfoUtil.getServiceProcessName(context, cls);

            // check if service process is same as this one
            serviceInstalled = serviceProcess.equals(AppInfoUtil.getCurrentProcessName(context));

            // assign as checked
            serviceChecked = true;
        }

        return serviceInstalled;
    }

    /**
     * Assert that our event handling service is running correct.
     * If it is not, alert the developer.
     */
    public void checkService() {
        // assert that the service is running in the correct process
        if (!isServiceRunning()) {
            Logger.logErrorThrowable(TAG, strings[3], new Exception());
            listener.report(EventPriority.WRONG_PROCESS, new Exception());
        }
    }

    /**
     * Run a task while holding the store lock
     *
     * @param task to execute
     */
    public void runLocked(BaseTask task) {
        try {
            storage.lock();
            try {
                task.run();
            } finally {
                storage.unlock();
            }
        } catch (IOException e) {
            Logger.logErrorThrowable(TAG, strings[2], e);
            listener.report(EventPriority.STORE_LOCK_FAILED, e);
        }
    }

    /**
     * Forwards on the event to the current engine.
     * @param analyticsId ID
     * @param eventName event name
     * @param eventValue event value
     * @param metadata metadata
     *
     */
    public void sendEvent(String analyticsId, String eventName, long eventValue, Object metadata[]) {
        engine.trackEvent(analyticsId, eventName, eventValue, metadata);
    }

    /**
     * Dispatches the event through the current engine.
     * @param analyticsId ID
     * @param eventName event name
     * @param eventValue event value
     * @param metadata metadata
     *
     */
    public void dispatchEvent(String analyticsId, String eventName, long eventValue, Object metadata[]) {
        engine.trackTimedEvent(analyticsId, eventName, eventValue, metadata);
    }

    /**
     * Passes the message to the messenger channel for handling.
     *
     * @param message message to handle
     */
    void handleMessage(Message message) {
        serviceMessenger.handleMessage(message);
    }

    /**
     * Forwards the message through the messenger channel.
     *
     * @param message message to forward
     */
    public void forwardMessage(Message message) {
        serviceMessenger.forwardMessage(message);
    }

    /**
     * Updates a variant through the messenger channel, once started.
     *
     * @param applyMetadata metadata of the variant
     * @param variantId The identifier of the variant.
     */
    public void updateVariant(String applyMetadata, long variantId) {
        if(started && serviceMessenger != null)
            this.serviceMessenger.updateVariant(applyMetadata, variantId);
    }

    /**
     * Set the listener of the current engine
     * @param listener to set
     */
    public void setListener(ServiceClientListener listener) {
        engine.setListener(listener);
    }

    /**
     * Flush queue using current engine
     */
    public void flushEvents() {
        engine.requestFlush();
    }

    /**
     * Pause the current event processor
     */
    public void pause() {
        engine.stop();
    }

    /**
     * Get the process id of the current engine
     * @return process id
     */
    public int getPid() {
        return engine.getPid();
    }

    /**
     * Initializes the current engine, only on the first call.
     */
    public void initialize() {
        if (!initialized) {
            initialized = true;
            engine.requestSync();
        }
    }

    /**
     * Get a named handler
     * @param key name of handler to acquire
     * @return handler by name
     */
    EventTracker getHandler(String key) {
        return handlers.get(key);
    }

    // The started manager of this process, for ApptimizeService.
    static ServiceManager getInstance() {
        return instance;
    }

    private static volatile ServiceManager instance;
    private EventDispatcher listener;
    private Context context;
    Map<String, EventTracker> handlers;
    private ServiceClientBase engine;
    private MessengerChannel serviceMessenger;
    private StoreLock storage;

    private boolean started = false;
    private boolean initialized = false;

    private static boolean serviceInstalled;
    private static boolean serviceChecked;

    /** class tag */
    private static final String TAG;

    private static final String[] strings;
    static {
        String[] buffer = new String[4];
        String[] target = buffer;
        int offset = 0;
        String base = "";
        int counter = -1;

        loop:
        while (true) {
            int current = counter;
            char[] chars = base.toCharArray();
            int length = chars.length;
            int cursor = 0;
            int count = length;
            char[] data = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                if (state == 0) {
                    char[] work = data;
                    int slot = cursor;
                    while (true) {
                        char ch = work[slot];
                        int key;
                        switch (cursor % 5) {
                            case 0:
                                key = 62;
                                break;
                            case 1:
                                key = 71;
                                break;
                            case 2:
                                key = 80;
                                break;
                            case 3:
                                key = 38;
                                break;
                            default:
                                key = 106;
                                break;
                        }
                        work[slot] = (char) (ch ^ key);
                        cursor++;
                        if (count != 0) {
                            break;
                        }
                        work = data;
                        slot = count;
                    }
                    state = 1;
                    continue;
                }

                if (count <= cursor) {
                    String value = new String(data).intern();

                    switch (current) {
                        case 0:
                            target[offset] = value;
                            target = buffer;
                            offset = 2;
                            base = "";
                            counter = 1;
                            continue loop;

                        case 1:
                            target[offset] = value;
                            target = buffer;
                            offset = 3;
                            base = "";
                            counter = 2;
                            continue loop;

                        case 2:
                            target[offset] = value;
                            strings = buffer;

                            TAG = ServiceManager.class.getSimpleName();

                            serviceInstalled = false;
                            serviceChecked = false;
                            break loop;

                        default:
                            target[offset] = value;
                            target = buffer;
                            offset = 1;
                            base = "";
                            counter = 0;
                            continue loop;
                    }
                }
                state = 0;
            }
        }
    }

    public static boolean enabled;
}
