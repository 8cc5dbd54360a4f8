/*
 * Refreshes a single view binding when run; it keeps the refresher but does not use it.
 */
package com.apptimize;

class NodeRefreshTask extends BaseTask {
    final ViewBinding node;
    final NodeRefresher outer;

    NodeRefreshTask(NodeRefresher refresher, ViewBinding viewBinding) {
        this.outer = refresher;
        this.node = viewBinding;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
