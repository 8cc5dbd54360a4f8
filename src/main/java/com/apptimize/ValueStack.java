/*
 * Stack of values derived from condition nodes of one type. push converts and stores a matching
 * node, pop removes it, and nodes of other types are ignored by both. Callers must pair push and
 * pop for each node so peek shows the innermost match; the initial value stays at the bottom.
 */
package com.apptimize;

import java.util.Stack;

public abstract class ValueStack<V, S> {

    private Class<V> type;

    public static int checkCount;

    protected abstract S convert(V value);

    private Stack<S> stack = new Stack<>();

    public ValueStack(Class<V> type, S initialValue) {
        this.type = type;
        stack.push(initialValue);
    }

    public void push(ConditionNode node) {
        if (type.isInstance(node)) {
            stack.push(convert(type.cast(node)));
        }
    }

    public S peek() {
        return stack.peek();
    }

    public void pop(ConditionNode node) {
        if (type.isInstance(node)) {
            stack.pop();
        }
    }
}
