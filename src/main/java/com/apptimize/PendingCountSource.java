/*
 * A source receives the PendingCountCallback it reports to through setCallback.
 */
package com.apptimize;

/** Something whose count of pending operations changes (e.g. queued service messages). */
interface PendingCountSource {
    void setCallback(PendingCountCallback callback);
}
