/*
 * Reports a popup's screen state for an activity. When the activity is tracked it records the
 * popup state as an event and shows it over the stored root view. Otherwise it records a popup
 * fallback state and shows no state over that root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupStateCallback extends NamedComponent {
    final PopupInfo popup;
    final View root;
    final ActivityTracker tracker;

    PopupStateCallback(ActivityTracker activityTracker, PopupInfo popupInfo, View view) {
        super();
        this.tracker = activityTracker;
        this.popup = popupInfo;
        this.root = view;
    }

    @Override
    public void onActivity(Activity activity) {
        if (this.tracker.isTracked(activity)) {
            // buildPopupState is called twice, once for the event and once for showScreen.
            this.tracker.listener.record(this.tracker.buildPopupState(activity, this.popup, this.root).toEvent());
            this.tracker.showScreen(this.tracker.buildPopupState(activity, this.popup, this.root), this.root);
            // A nonzero flag lets a tracked activity fall through to the fallback steps as well.
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        this.tracker.listener.record(this.tracker.buildPopupFallback(activity, this.popup));
        this.tracker.showScreen(null, this.root);
    }
}
