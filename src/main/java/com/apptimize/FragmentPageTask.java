/*
 * Handles one fragment page for the style manager: it records the fragment, then applies changes
 * to the page's root view.
 */
package com.apptimize;

import android.view.View;

class FragmentPageTask extends BaseTask {
    final Object fragment;
    final View root;
    final ViewStyleManager outer;
    final Integer pageAdapterPosition;

    FragmentPageTask(ViewStyleManager manager, Object fragment, View root, Integer pageAdapterPosition) {
        this.outer = manager;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.outer.fragmentTracker.track(this.fragment);
        Boolean visible = this.outer.fragmentVisibility.get(this.fragment);
        // With filtering off, or when the fragment is known to be visible, collected changes are
        // applied to the root. With filtering on, a fragment missing from the visibility map
        // counts as not visible and falls through to processFragment.
        if (!this.outer.fragmentFiltering || (visible != null && visible.booleanValue())) {
            ViewStyleManager.applyChanges(this.outer, this.outer.collectChanges(this.fragment, this.root, this.pageAdapterPosition), this.root);
            // A nonzero debugLevel also runs the processFragment path after the collected changes
            // have been applied.
            if (ViewStyleManager.debugLevel == 0) {
                return;
            }
        }
        ViewStyleManager.processFragment(this.outer, this.fragment, this.pageAdapterPosition);
        // Passing null changes still runs applyChanges for this root.
        ViewStyleManager.applyChanges(this.outer, null, this.root);
    }
}
