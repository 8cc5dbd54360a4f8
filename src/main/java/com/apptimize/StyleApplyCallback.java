/*
 * Applies a pending style set to the outer object's style sheet when the version check passes,
 * then tells each of its components, cast to StyleListener, that the sheet changed.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyCallback extends NamedComponent {
    final StyleUpdateTask task;

    StyleApplyCallback(StyleUpdateTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        int flag = ActivityTracker.flag;
        // When isNewer is false, nothing is applied and no listener is notified.
        if (!VersionUtils.isNewer(task.outer.styleSheet.getVersion(), task.styleVersion)) {
            return;
        }
        task.outer.styleSheet.applyStyles(task.styleVersion, task.styles);
        for (Iterator it = task.outer.getComponents().iterator(); it.hasNext();) {
            StyleListener listener = (StyleListener) it.next();
            listener.onStyleChanged(task.outer.styleSheet);
            // A nonzero flag, read before the check, stops notification after the first listener.
            if (flag != 0) {
                break;
            }
        }
    }
}
