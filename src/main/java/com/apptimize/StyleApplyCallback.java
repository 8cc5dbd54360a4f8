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
        if (!VersionUtils.isNewer(this.this$1.outer.styleSheet.getVersion(), this.this$1.styleVersion)) {
            return;
        }
        this.this$1.outer.styleSheet.applyStyles(this.this$1.styleVersion, this.this$1.styles);
        for (Iterator it = this.this$1.outer.getComponents().iterator(); it.hasNext();) {
            StyleListener listener = (StyleListener) it.next();
            listener.onStyleChanged(this.this$1.outer.styleSheet);
            if (flag != 0) {
                break;
            }
        }
    }
}
