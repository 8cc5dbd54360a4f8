package com.apptimize;

import android.app.Activity;

// Applies the style sheet to the screen in front.
class ApplyStylesCallback extends NamedComponent {
    final ApplyStylesRunnable outer;

    ApplyStylesCallback(ApplyStylesRunnable runnable) {
        this.outer = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        ViewStyleManager.applyChanges(outer.outer, null, activity.getWindow().getDecorView());
    }
}
