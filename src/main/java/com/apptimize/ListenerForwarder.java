package com.apptimize;

import java.util.Iterator;

class ListenerForwarder extends TypedVisitorAdapter {
    final ChainedHandler this$0;

    private ListenerForwarder(ChainedHandler chainedHandler) {
        super();
        this.this$0 = chainedHandler;
    }

    @Override
    public void handleEvent(ConditionNode condition) {
        int flag = ValueStack.checkCount;
        Iterator it = this.this$0.listeners.iterator();
        while (it.hasNext()) {
            ((ValueStack) it.next()).pop(condition);
            if (flag != 0) {
                break;
            }
        }
    }

    ListenerForwarder(ChainedHandler chainedHandler, AccessTag tag) {
        this(chainedHandler);
    }
}
