/*
 * Refreshes the children of a view binding, not the binding itself; it stores the invocation
 * handler without using it.
 */
package com.apptimize;

class NodeUpdateTask extends BaseTask {
    final ViewBinding node;
    final ViewInvocationHandler outer;

    NodeUpdateTask(ViewInvocationHandler viewInvocationHandler, ViewBinding viewBinding) {
        this.outer = viewInvocationHandler;
        this.node = viewBinding;
    }

    @Override
    public void run() {
        this.node.refreshChildren();
    }
}
