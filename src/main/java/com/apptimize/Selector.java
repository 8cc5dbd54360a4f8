/*
 * Subclasses supply resolve and jsonKey. writeTo stores the key under jsonKey, isVersion resolves
 * the value and tests its shape, and reportMissingValue logs a debug line naming both.
 */
package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Picks the value a condition compares from the evaluation context
public abstract class Selector {
    /**
     * Matches whole strings of at least two dot-separated digit groups: 1.2 and 10.0.3 match,
     * while 7 and 1.2-beta do not.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    protected final String key;

    protected Selector(String key) {
        this.key = key;
    }

    public abstract Object resolve(EvaluationContext context);

    protected abstract String jsonKey();

    public void writeTo(JSONObject json) throws JSONException {
        json.put(jsonKey(), key);
    }

    // A dotted version string is compared part by part
    public boolean isVersion(EvaluationContext context) {
        Object value = resolve(context);
        // Resolves the value again on each call; a value that is not a String is never a version.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    public void reportMissingValue() {
        Logger.logTaggedDebug(Condition.TAG, "no value for " + jsonKey() + " " + key);
    }
}
