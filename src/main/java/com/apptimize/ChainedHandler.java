/*
 * Handles condition nodes through a pair visitor whose two halves are pairs themselves: a
 * forwarding visitor with the supplied next visitor, and a child adapter with a listener
 * forwarder, each built around this handler. handleEvent checks each node against the accept
 * filters before the pair chain sees it. addListener collects listeners and returns this, so calls
 * can be chained.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ChainedHandler extends PairVisitor {

    public ChainedHandler(Visitor next) {
        // The halves need a reference to this, which cannot be used before super runs, so null
        // placeholders go to the super constructor and are replaced on the next lines.
        super(null, null);
        // ValueStack.checkCount is read before the halves are built and written back one higher
        // only when BaseTask.enabled is set; otherwise it is left as it was.
        int depth = ValueStack.checkCount;
        left = new PairVisitor(new ForwardingVisitor(this, null), next);
        right = new PairVisitor(new ChildVisitorAdapter(this), new ListenerForwarder(this, null));
        if (BaseTask.enabled) {
            depth++;
            ValueStack.checkCount = depth;
        }
    }

    List<ValueStack<?, ?>> listeners = new ArrayList<ValueStack<?, ?>>();

    public ChainedHandler addListener(ValueStack<?, ?> listener) {
        listeners.add(listener);
        return this;
    }

    // Filter hooks: a rejected candidate or subject is skipped with its whole subtree (disabled subjects by default)
    public boolean accept(Candidate candidate) {
        return true;
    }

    public boolean accept(Subject subject) {
        return subject.isEnabled();
    }

    @Override
    public void handleEvent(ConditionNode node) {
        if ((node instanceof Candidate && !accept((Candidate) node)) || (node instanceof Subject && !accept((Subject) node))) {
            return;
        }
        super.handleEvent(node);
    }

}
