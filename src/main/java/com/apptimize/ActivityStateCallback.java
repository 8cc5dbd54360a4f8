package com.apptimize;

import android.app.Activity;

class ActivityStateCallback extends NamedComponent {
    final ActivityTracker this$0;

    ActivityStateCallback(ActivityTracker activityTracker) {
        super();
        this.this$0 = activityTracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (ActivityTracker.access$1300(this.this$0, activity)) {
            HookRegistry.resumeHooks();
            this.this$0.listener.record(this.this$0.buildState(activity).toEvent());
            ActivityTracker.access$1500(this.this$0, this.this$0.buildState(activity), ViewUtils.findRoot(activity));
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        HookRegistry.suspendHooks();
        this.this$0.listener.record(this.this$0.buildFallbackState(activity));
        ActivityTracker.access$1500(this.this$0, null, ViewUtils.findRoot(activity));
    }
}
