/*
 * Hooks an adapter view's attach and detach: on attach it posts an AdapterViewTask for the node to
 * the view through the UiScheduler, and on detach it makes the node stop observing its adapter.
 */
package com.apptimize;

import android.view.View;

// Refreshes an adapter view's binding when the view is attached again (its adapter may have changed meanwhile);
// stops following the adapter while detached.
class AdapterViewListener implements View.OnAttachStateChangeListener {
    final AdapterViewNode node;
    final UiScheduler scheduler;

    AdapterViewListener(AdapterViewNode node, UiScheduler scheduler) {
        this.node = node;
        this.scheduler = scheduler;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Posted to the view through the scheduler rather than run during the attach callback.
        scheduler.postToView(v, new AdapterViewTask(this, node));
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // After this the node's observed adapter is null, so the next refresh registers the
        // observer again.
        node.stopObserving();
    }
}
