package com.apptimize;

class ForwardingVisitor extends TypedVisitorAdapter {
    final ChainedHandler this$0;

    private ForwardingVisitor(ChainedHandler chainedHandler) {
        this.this$0 = chainedHandler;
    }

    ForwardingVisitor(ChainedHandler chainedHandler, AccessTag tag) {
        this(chainedHandler);
    }

    // Pushes the entered node onto every state stack of the handler
    @Override
    public void handleEvent(ConditionNode node) {
        int flag = ValueStack.checkCount;
        for (ValueStack<?, ?> listener : this.this$0.listeners) {
            listener.push(node);
            if (flag != 0) {
                break;
            }
        }
    }
}
