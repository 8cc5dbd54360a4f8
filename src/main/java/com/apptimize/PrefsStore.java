/*
 * A process-wide singleton over one private SharedPreferences file, reached through the
 * application context. Every write goes through edit, which lets a PreferencesWriter stage changes
 * on a fresh editor and then applies them.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's shared preferences file.
final class PrefsStore {
    static final String FILE_NAME = "sdk_preferences";
    private static final PrefsStore instance = new PrefsStore();

    static PrefsStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        // Using the application context means that any Context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        edit(context, new StringPreferenceEditor(this, key, value));
    }

    /**
     * Synchronized so that two edits cannot interleave their read-then-stage steps; apply updates
     * memory at once and writes to disk asynchronously.
     */
    synchronized void edit(Context context, PreferencesWriter writer) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        writer.write(preferences, editor);
        editor.apply();
    }
}
