/*
 * Activity callback that applies ViewStyleManager changes, using the runnable's outer value, to
 * the whole window of the activity in front.
 */
package com.apptimize;

import android.app.Activity;

// Applies the style sheet to the screen in front.
class ApplyStylesCallback extends NamedComponent {
    final ApplyStylesRunnable runnable;

    ApplyStylesCallback(ApplyStylesRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        // The decor view is the window's root, so every view on the screen is covered.
        ViewStyleManager.applyChanges(runnable.outer, null, activity.getWindow().getDecorView());
    }
}
