package com.apptimize;

import java.util.List;

class StyleUpdateTask extends BaseTask {
    final Integer styleVersion;
    final List styles;
    final ViewStyleManager outer;

    StyleUpdateTask(ViewStyleManager manager, Integer styleVersion2, List styles2) {
        this.outer = manager;
        this.styleVersion = styleVersion2;
        this.styles = styles2;
    }

    @Override
    public void run() {
        this.outer.mainThread.post(new StyleApplyCallback(this));
    }
}
