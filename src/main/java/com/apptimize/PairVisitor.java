/*
 * Visitor that, on each ConditionNode event, matches the node against the left visitor first and
 * then the right.
 */
package com.apptimize;

public class PairVisitor extends TypedVisitorAdapter {
    protected Visitor right;
    protected Visitor left;

    public PairVisitor(Visitor left, Visitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public void handleEvent(ConditionNode node) {
        node.matches(left);
        node.matches(right);
    }
}
