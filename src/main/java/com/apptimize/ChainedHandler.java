package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ChainedHandler extends PairVisitor {

    public ChainedHandler(Visitor next) {
        super(null, null);
        int depth = ValueStack.depth;
        left = new PairVisitor(new ForwardingVisitor(this, null), next);
        right = new PairVisitor(new VisitorDispatcher(this), new ListenerVisitor(this, null));
        if (BaseTask.enabled) {
            depth++;
            ValueStack.depth = depth;
        }
    }

    List<ValueStack<?, ?>> listeners = new ArrayList<ValueStack<?, ?>>();

    public ChainedHandler addListener(ValueStack<?, ?> listener) {
        listeners.add(listener);
        return this;
    }

}
