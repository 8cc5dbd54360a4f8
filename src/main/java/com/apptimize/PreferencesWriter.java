/*
 * The writer gets the current preferences to read from and the editor to stage changes on.
 */
package com.apptimize;

import android.content.SharedPreferences;

// One change to the SDK's shared preferences, made inside PrefsStore.edit.
interface PreferencesWriter {
    void write(SharedPreferences source, SharedPreferences.Editor target);
}
