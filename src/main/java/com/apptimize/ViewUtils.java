/*
 * Finds the root view of an activity's window, returning null for a null activity or one with no
 * window.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.Window;

final class ViewUtils {
    private ViewUtils() {
    }

    // The root of the activity's view hierarchy, or null when it has no window yet.
    static View findRoot(Activity activity) {
        Window window = activity == null ? null : activity.getWindow();
        return window == null ? null : window.getDecorView().getRootView();
    }
}
