/*
 * Relays each entered condition node to the handler's ValueStack listeners by pushing it onto
 * them. The AccessTag constructor only selects the package constructor; the tag is not stored.
 */
package com.apptimize;

class ForwardingVisitor extends TypedVisitorAdapter {
    final ChainedHandler handler;

    private ForwardingVisitor(ChainedHandler chainedHandler) {
        this.handler = chainedHandler;
    }

    ForwardingVisitor(ChainedHandler chainedHandler, AccessTag tag) {
        this(chainedHandler);
    }

    // Pushes the entered node onto every state stack of the handler
    @Override
    public void handleEvent(ConditionNode node) {
        // ValueStack.checkCount is read once before the loop; when it is nonzero, the loop stops
        // after the first listener.
        int flag = ValueStack.checkCount;
        for (ValueStack<?, ?> listener : this.handler.listeners) {
            listener.push(node);
            if (flag != 0) {
                break;
            }
        }
    }
}
