package com.apptimize;

// Whether the dashboard has activated its live debug/preview session on this device.
final class DebugMode {
    private static volatile boolean active = false;

    private DebugMode() {
    }

    static void activate() {
        active = true;
        Logger.logDebug(DebugMode.class.getSimpleName(), "dashboard session active");
    }

    static boolean isActive() {
        return active;
    }
}
