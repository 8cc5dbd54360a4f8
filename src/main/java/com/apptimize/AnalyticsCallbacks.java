/*
 * Lets a caller supply the listener that is told after each flush.
 */
package com.apptimize;

// Supplies the listener told after each flush of the diagnostic trail.
public interface AnalyticsCallbacks {
    FlushListener getFlushListener();

    interface FlushListener {
        void onFlushed();
    }
}
