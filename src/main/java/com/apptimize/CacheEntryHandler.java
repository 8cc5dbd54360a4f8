/*
 * Contract for one cache entry: a name plus optional load and save hooks. The defaults ignore
 * loaded values and save nothing.
 */
package com.apptimize;

/**
 * One named value that a PersistentCache loads and saves for its owner.
 */
interface CacheEntryHandler<T> {
    String getName();

    // Takes the stored value; a handler that only saves has nothing to take.
    default void load(T value) {
    }

    // The value to store, or null when this handler does not save.
    default T save() throws org.json.JSONException {
        return null;
    }
}
