/*
 * A task that, when run, refreshes the adapter view node it was given; it stores the observer but
 * never uses it in run.
 */
package com.apptimize;

class AdapterViewRefreshTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterViewObserver outer;

    AdapterViewRefreshTask(AdapterViewObserver observer, AdapterViewNode node) {
        this.outer = observer;
        this.adapterViewNode = node;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
