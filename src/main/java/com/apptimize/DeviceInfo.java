/*
 * Caches one id, either the platform device id or the stored fallback id, in a volatile field so
 * every thread sees it once init has run.
 */
package com.apptimize;

import android.content.Context;

// The id this device is known by; resolved once at setup.
final class DeviceInfo {
    private static volatile String deviceId;

    private DeviceInfo() {
    }

    static void init(Context context) {
        String id = DeviceIdentifiers.getDeviceId(context);
        if (id == null) {
            id = DeviceIdentifiers.getFallbackDeviceId(context);
        }
        deviceId = id;
    }

    /**
     * Returns null until init has run.
     */
    static String getDeviceId() {
        return deviceId;
    }
}
