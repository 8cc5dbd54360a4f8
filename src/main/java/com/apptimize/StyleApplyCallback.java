package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyCallback extends NamedComponent {
    final StyleUpdateTask this$1;

    StyleApplyCallback(StyleUpdateTask styleUpdateTask) {
        super();
        this.this$1 = styleUpdateTask;
    }

    @Override
    public void onActivity(Activity activity) {
        int flag = ActivityTracker.flag;
        if (!VersionUtils.isNewer(this.this$1.this$0.styleSheet.getVersion(), this.this$1.val$styleVersion)) {
            return;
        }
        this.this$1.this$0.styleSheet.applyStyles(this.this$1.val$styles);
        for (Iterator it = this.this$1.this$0.getComponents().iterator(); it.hasNext();) {
            StyleListener listener = (StyleListener) it.next();
            listener.onStyleChanged(this.this$1.this$0.styleSheet);
            if (flag != 0) {
                break;
            }
        }
    }
}
