/*
 * A HashMap preloaded with exactly one field and value, which also carries the DataStore given to
 * it.
 */
package com.apptimize;

import java.util.HashMap;

/** A settings update holding one field. */
class SettingEntryMap extends HashMap<String, Object> {
    final DataStore dataStore;

    SettingEntryMap(DataStore dataStore, String field, Object value) {
        this.dataStore = dataStore;
        put(field, value);
    }
}
