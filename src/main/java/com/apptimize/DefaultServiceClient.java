/*
 * Records calls made before the real engine exists and hands them over later. Tracked events go
 * into a bounded list, while the listener and the sync, flush and stop requests are kept as a
 * field or flags. replayTo then applies all of them to the started engine. Every method that
 * touches this state holds the object's monitor, so no call can slip in between the steps of a
 * replay.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Engine used before ServiceManager.start(): calls are kept and replayed on the real engine.
class DefaultServiceClient extends ServiceClientBase {
    /**
     * Events beyond 1000 pending are dropped without notice. The listener and the sync, flush and
     * stop requests are not limited.
     */
    static final int MAX_PENDING = 1000;

    final ServiceManager manager;
    /**
     * Each entry is {timed, id, name, time, args}, with time boxed as a Long. replayTo reads the
     * same indices back and casts them to these types.
     */
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private ServiceClientListener listener;
    private boolean syncRequested;
    private boolean flushRequested;
    private boolean stopped;

    DefaultServiceClient(ServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public int getPid() {
        return android.os.Process.myPid();
    }

    @Override
    public synchronized void bindService() {
        Logger.logDebug(ServiceClient.class.getSimpleName(), "No service to bind before start");
    }

    @Override
    public void trackEvent(String id, String name, long time, Object[] args) {
        keep(false, id, name, time, args);
    }

    @Override
    public void trackTimedEvent(String id, String name, long time, Object[] args) {
        keep(true, id, name, time, args);
    }

    private synchronized void keep(boolean timed, String id, String name, long time, Object[] args) {
        if (pending.size() < MAX_PENDING) {
            pending.add(new Object[]{timed, id, name, time, args});
        }
    }

    @Override
    public synchronized void setListener(ServiceClientListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void requestSync() {
        syncRequested = true;
    }

    @Override
    public synchronized void requestFlush() {
        flushRequested = true;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
    }

    // Hands everything asked before start to the started engine, in order.
    synchronized void replayTo(ServiceClientBase engine) {
        if (listener != null) {
            engine.setListener(listener);
        }
        for (Object[] call : pending) {
            if ((Boolean) call[0]) {
                engine.trackTimedEvent((String) call[1], (String) call[2], (Long) call[3], (Object[]) call[4]);
            } else {
                engine.trackEvent((String) call[1], (String) call[2], (Long) call[3], (Object[]) call[4]);
            }
        }
        pending.clear();
        if (syncRequested) {
            engine.requestSync();
        }
        if (flushRequested) {
            engine.requestFlush();
        }
        // Stop is handed over last, after the listener, the events, sync and flush have all
        // reached the engine.
        if (stopped) {
            engine.stop();
        }
    }
}
