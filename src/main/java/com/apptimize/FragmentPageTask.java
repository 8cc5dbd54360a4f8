package com.apptimize;

import android.view.View;

class FragmentPageTask extends BaseTask {
    final Object fragment;
    final View root;
    final ViewStyleManager outer;
    final Integer pageAdapterPosition;

    FragmentPageTask(ViewStyleManager manager, Object obj, View view, Integer num) {
        this.outer = manager;
        this.fragment = obj;
        this.root = view;
        this.pageAdapterPosition = num;
    }

    @Override
    public void run() {
        this.outer.fragmentTracker.track(this.fragment);
        Boolean bool = (Boolean) this.outer.fragmentVisibility.get(this.fragment);
        if (!this.outer.fragmentFiltering || (bool != null && bool.booleanValue())) {
            ViewStyleManager.applyChanges(this.outer, this.outer.collectChanges(this.fragment, this.root, this.pageAdapterPosition), this.root);
            if (ViewStyleManager.debugLevel == 0) {
                return;
            }
        }
        ViewStyleManager.processFragment(this.outer, this.fragment, this.pageAdapterPosition);
        ViewStyleManager.applyChanges(this.outer, null, this.root);
    }
}
