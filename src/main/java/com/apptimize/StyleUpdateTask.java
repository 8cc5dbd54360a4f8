/*
 * When run, posts a StyleApplyCallback that wraps this task, carrying its style version and list,
 * to the manager's main thread.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends BaseTask {
    final Integer styleVersion;
    final List styles;
    final ViewStyleManager outer;

    StyleUpdateTask(ViewStyleManager manager, Integer styleVersion, List styles) {
        this.outer = manager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.outer.mainThread.post(new StyleApplyCallback(this));
    }
}
