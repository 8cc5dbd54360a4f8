/*
 * Registering a ScrollChangeForwarder on the view's tree observer at construction ties the binding
 * to that view's scroll events.
 */
package com.apptimize;

import android.view.View;

// Refreshes the binding of a scrolling view when its window scrolls.
class ScrollOwner {
    final ViewBinding scrollTracker;

    ScrollOwner(ViewBinding scrollTracker, View view) {
        this.scrollTracker = scrollTracker;
        view.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangeForwarder(this));
    }
}
