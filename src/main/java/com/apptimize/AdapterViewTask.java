/*
 * A task that, when run, refreshes the given adapter view node; it stores the listener but never
 * uses it in run.
 */
package com.apptimize;

class AdapterViewTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterViewListener outer;

    AdapterViewTask(AdapterViewListener listener, AdapterViewNode node) {
        this.outer = listener;
        this.adapterViewNode = node;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
