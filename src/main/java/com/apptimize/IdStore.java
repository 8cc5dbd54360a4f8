/*
 * Two volatile fields that are replaced whole, never mutated: apply swaps in new SessionSettings
 * built from a ServerConfig, and store swaps in an unmodifiable copy of the collected ids. Readers
 * thus see a complete value without locking.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The current session settings, and the participation ids the last evaluation collected.
 */
public class IdStore {
    private volatile SessionSettings current;
    private volatile Set<Long> ids = Collections.emptySet();

    public IdStore(SessionSettings initial) {
        this.current = initial;
    }

    public SessionSettings getCurrent() {
        return current;
    }

    // Takes the session settings of a newly processed server config.
    public void apply(BaseConfig config) {
        // Other BaseConfig kinds leave the current settings unchanged.
        if (config instanceof ServerConfig) {
            ServerConfig server = (ServerConfig) config;
            this.current = new SessionSettings(server.getAllowedEventTypes(), server.getTrackerNames());
        }
    }

    public void store(Set<Long> collected) {
        this.ids = Collections.unmodifiableSet(new HashSet<>(collected));
    }

    public Set<Long> getIds() {
        return ids;
    }
}
