/*
 * Passes a condition node to the listeners of a chained handler by calling pop on each one, cast
 * to ValueStack.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerForwarder extends TypedVisitorAdapter {
    final ChainedHandler handler;

    private ListenerForwarder(ChainedHandler chainedHandler) {
        super();
        this.handler = chainedHandler;
    }

    @Override
    public void handleEvent(ConditionNode condition) {
        int flag = ValueStack.checkCount;
        Iterator it = this.handler.listeners.iterator();
        // Each element is cast to ValueStack, so an element of any other type throws
        // ClassCastException.
        while (it.hasNext()) {
            ((ValueStack) it.next()).pop(condition);
            // When checkCount is nonzero only the first listener is reached.
            if (flag != 0) {
                break;
            }
        }
    }

    ListenerForwarder(ChainedHandler chainedHandler, AccessTag tag) {
        this(chainedHandler);
    }
}
