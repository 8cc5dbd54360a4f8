package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the snapshot for a stored config that is not evaluated (no variables, features or enrollments).
 */
final class SnapshotLoader {
    private static final String TAG = SnapshotLoader.class.getSimpleName();

    private SnapshotLoader() {
    }

    static StateSnapshot load(StoreReader reader, AppConfig context) {
        String stored = reader.read("payload");
        ConfigPayload payload = null;
        if (stored != null) {
            try {
                payload = ConfigPayload.fromJson(new JSONObject(stored), context);
            } catch (JSONException | EvaluationException e) {
                Logger.logTaggedWarningThrowable(TAG, e.getMessage(), e);
                context.getErrorReporter().report(EventPriority.ERROR, e);
            }
        }
        return new StateSnapshot(payload, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashSet<>(), new HashSet<>(), new ArrayList<>());
    }
}
