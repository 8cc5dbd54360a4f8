/*
 * Sets a value on a view through its ExpectedCallSpec while the tracker's updating flag is raised.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

// Puts a property value back on a view; the tracker is marked updating so the hooked setter is not taken as an app call.
class ApplyValueTask extends BaseTask {
    final ViewTracker tracker;
    final ExpectedCallSpec spec;
    final View view;
    final Object value;

    ApplyValueTask(ViewTracker tracker, ExpectedCallSpec spec, View view, Object value) {
        this.tracker = tracker;
        this.spec = spec;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The prior flag is saved and restored in finally, so a nested run leaves an outer true in
        // place, and an unexpected exception still restores it.
        boolean original = tracker.updating;
        tracker.updating = true;
        try {
            spec.setValue(view, value);
        } catch (JSONException | ImageLoadException e) {
            Logger.logWarningThrowable(ViewTracker.logTag, "cannot restore " + spec.getName(), e);
        } finally {
            tracker.updating = original;
        }
    }
}
