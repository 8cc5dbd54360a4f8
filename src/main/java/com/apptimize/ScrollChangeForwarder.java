/*
 * Listens for ViewTreeObserver scroll-change notifications and refreshes the owner's scroll
 * tracker on each one; it holds no state besides the owner.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeForwarder implements ViewTreeObserver.OnScrollChangedListener {
    final ScrollOwner scrollOwner;

    ScrollChangeForwarder(ScrollOwner scrollOwner) {
        this.scrollOwner = scrollOwner;
    }

    @Override
    public void onScrollChanged() {

        // Update scroll tracker
        scrollOwner.scrollTracker.refresh();
    }
}
