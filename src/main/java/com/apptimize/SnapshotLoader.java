/*
 * Static helper that reads a payload from the reader and wraps it in a snapshot whose value maps,
 * id sets and experiment list are all empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds the snapshot for a stored config that is not evaluated (no variables, features or enrollments).
 */
final class SnapshotLoader {
    /**
     * Only the static load is meant to be used, so instances cannot be created.
     */
    private SnapshotLoader() {
    }

    static StateSnapshot load(StoreReader reader, AppConfig context) {
        ConfigPayload payload = StateStore.readPayload(reader, context);
        return new StateSnapshot(payload, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashSet<>(), new HashSet<>(), new ArrayList<>());
    }
}
