/*
 * Gives the platform's ANDROID_ID for this device or, as a backup, a random UUID kept in a private
 * preferences file named after this class.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

// Identifiers of this device, shown to developers so they can register it as a test device.
final class DeviceIdentifiers {
    private static final String PREFS = DeviceIdentifiers.class.getName();
    private static final String KEY_FALLBACK_ID = "fallbackDeviceId";

    private DeviceIdentifiers() {
    }

    // The platform's device id, or null when the platform gives none.
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty id counts as none, so callers only ever see null or a non-empty string.
        return TextUtils.isEmpty(id) ? null : id;
    }

    // A random id made once and kept in this app's preferences.
    static synchronized String getFallbackDeviceId(Context context) {
        // The method is synchronized, so two concurrent first calls in this process cannot create
        // two different ids. apply writes to disk in the background but updates the in-memory
        // preferences at once, so the next read already sees the new id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_FALLBACK_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_FALLBACK_ID, id).apply();
        }
        return id;
    }
}
