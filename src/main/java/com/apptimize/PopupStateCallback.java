package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupStateCallback extends NamedComponent {
    final PopupInfo val$popup;
    final View val$root;
    final ActivityTracker this$0;

    PopupStateCallback(ActivityTracker activityTracker, PopupInfo popupInfo, View view) {
        super();
        this.this$0 = activityTracker;
        this.val$popup = popupInfo;
        this.val$root = view;
    }

    @Override
    public void onActivity(Activity activity) {
        if (ActivityTracker.access$1300(this.this$0, activity)) {
            this.this$0.listener.record(ActivityTracker.access$2200(this.this$0, activity, this.val$popup, this.val$root).toEvent());
            ActivityTracker.access$1500(this.this$0, ActivityTracker.access$2200(this.this$0, activity, this.val$popup, this.val$root), this.val$root);
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        this.this$0.listener.record(ActivityTracker.access$2300(this.this$0, activity, this.val$popup));
        ActivityTracker.access$1500(this.this$0, null, this.val$root);
    }
}
