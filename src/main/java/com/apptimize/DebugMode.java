/*
 * A holder class with no instances, whose activate only writes a debug log line tagged with the
 * class's simple name.
 */
package com.apptimize;

// Notes that the dashboard has activated its live debug/preview session on this device.
final class DebugMode {
    private DebugMode() {
    }

    static void activate() {
        Logger.logDebug(DebugMode.class.getSimpleName(), "dashboard session active");
    }
}
