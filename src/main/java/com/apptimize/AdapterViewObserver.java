/*
 * DataSetObserver that turns every change or invalidation of the adapter's data into an
 * AdapterViewRefreshTask posted to the view through the UiScheduler.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

// Refreshes an adapter view's binding when its adapter's data changes.
class AdapterViewObserver extends DataSetObserver {
    final AdapterViewNode node;
    final View view;
    final UiScheduler scheduler;

    AdapterViewObserver(AdapterViewNode node, View view, UiScheduler scheduler) {
        this.node = node;
        this.view = view;
        this.scheduler = scheduler;
    }

    @Override
    public void onChanged() {
        // Posted rather than run inline, so the refresh happens through the scheduler after the
        // adapter has finished notifying.
        scheduler.postToView(view, new AdapterViewRefreshTask(this, node));
    }

    @Override
    public void onInvalidated() {
        scheduler.postToView(view, new AdapterViewRefreshTask(this, node));
    }
}
