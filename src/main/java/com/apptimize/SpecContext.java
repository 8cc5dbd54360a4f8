/*
 * Sets property values on one view through the specs the registry finds by key. The shared
 * overrides map keeps each property's value from before its first change, so it can be restored
 * later.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

// Sets resolved property values on one view, keeping each property's original value in overrides.
public class SpecContext {
    private final ViewTrackerRegistry registry;
    private final View view;
    private final Map<ExpectedCallSpec<?, ?, ?>, Object> overrides;

    public SpecContext(ViewTrackerRegistry registry, View view, Map<ExpectedCallSpec<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    // Returns the spec set, or null when the view has no such property or it cannot be read or set.
    ExpectedCallSpec apply(String key, Object value) {
        ExpectedCallSpec spec = registry.find(view, key);
        if (spec == null) {
            return null;
        }
        try {
            Object current = spec.getValue(view);
            // Only the first apply for a spec records a value. For example, if the original is 1
            // and 2 then 3 are applied, the map still holds 1.
            if (!overrides.containsKey(spec)) {
                overrides.put(spec, current);
            }
            // An equal value is not set again, but the spec is still returned as applied.
            if (!JsonUtils.valuesEqual(current, value)) {
                spec.setValue(view, value);
            }
            return spec;
        } catch (JSONException | ImageLoadException e) {
            Logger.logWarningThrowable(ViewTracker.logTag, "cannot apply " + spec.getName(), e);
            return null;
        }
    }
}
