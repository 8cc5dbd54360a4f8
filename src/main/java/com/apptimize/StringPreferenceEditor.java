/*
 * Stages one string preference: write puts the stored key and value into the given editor and
 * leaves commit or apply to whoever owns the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPreferenceEditor implements PreferencesWriter {
    final PrefsStore store;
    final String key;
    final String value;

    StringPreferenceEditor(PrefsStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences sp, SharedPreferences.Editor editor) {
        editor.putString(this.key, this.value);
    }
}
