/*
 * Hands out key/value sessions and record access for one store, and can reset it.
 */
package com.apptimize;

/**
 * A handle on one persistent store.
 */
public interface StoreFactory {
    void reset();

    StoreReader createSession();

    StoreAccess createAccess();
}
