/*
 * TimerTask that on every run adds one second to Analytics.idleMillis and then flushes pending
 * analytics.
 */
package com.apptimize;

import java.util.TimerTask;

// Runs every second: counts idle time and flushes the diagnostic trail.
class AnalyticsTimerTask extends TimerTask {
    @Override
    public void run() {
        // A fixed step per run, so the count reflects the number of runs, not measured elapsed
        // time.
        Analytics.idleMillis += 1000;
        Analytics.flushPending();
    }
}
