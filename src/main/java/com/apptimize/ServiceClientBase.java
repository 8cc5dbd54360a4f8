/*
 * Declares what ServiceManager needs from a client of the service process: binding, sending plain
 * and timed events, sync and flush requests, stopping, and reporting activation changes through
 * the listener given to setListener.
 */
package com.apptimize;

// The engine through which ServiceManager reaches the SDK's service process.
abstract class ServiceClientBase {
    public abstract int getPid();

    public abstract void bindService();

    public abstract void trackEvent(String id, String name, long time, Object[] args);

    public abstract void trackTimedEvent(String id, String name, long time, Object[] args);

    public abstract void setListener(ServiceClientListener listener);

    public abstract void requestSync();

    public abstract void requestFlush();

    public abstract void stop();
}
