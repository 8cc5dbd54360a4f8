/*
 * Extends ViewTracker for AdapterView. Each refresh runs the base refresh, moves the single
 * AdapterViewObserver onto whatever adapter the view now has, and then refreshes the children.
 * AdapterViewListener pairs with it: detaching stops the observation, and re-attaching posts a
 * task that refreshes the node and so registers the observer again.
 */
package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

// Binding of a list/adapter view: its rows are recycled, so each refresh re-collects them; follows the adapter's data.
class AdapterViewNode extends ViewTracker {
    private final AdapterView<?> adapterView;
    private final AdapterViewObserver observer;
    /**
     * The adapter the observer is currently registered on, or null; the observer is on at most one
     * adapter at a time.
     */
    private Adapter observed;

    AdapterViewNode(AdapterView<?> view, ExperimentNode parent, Integer index, ViewEventListener factory) {
        super(view, parent, index, factory);
        this.adapterView = view;
        this.observer = new AdapterViewObserver(this, view, factory.getScheduler());
        // Registration with the adapter happens in refresh, not here, so nothing is observed until
        // the first refresh.
        view.addOnAttachStateChangeListener(new AdapterViewListener(this, factory.getScheduler()));
    }

    @Override
    public void refresh() {
        super.refresh();
        Adapter adapter = adapterView.getAdapter();
        // Identity check, so the same adapter is not registered twice. Adapters built on
        // DataSetObservable throw when one observer is registered twice.
        if (adapter != observed) {
            if (observed != null) {
                observed.unregisterDataSetObserver(observer);
            }
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
            observed = adapter;
        }
        // Runs on every refresh, not only when the adapter changed, because recycled rows may now
        // hold different views.
        refreshChildren();
    }

    /**
     * Safe to call repeatedly: the second call finds observed already null and does nothing.
     */
    void stopObserving() {
        if (observed != null) {
            observed.unregisterDataSetObserver(observer);
            observed = null;
        }
    }
}
