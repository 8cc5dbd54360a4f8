/*
 * Hands the stored visitor to each child of a condition node through matches, and ignores what
 * each call returns.
 */
package com.apptimize;

public class ChildVisitorAdapter extends TypedVisitorAdapter {
    private final Visitor visitor;

    public ChildVisitorAdapter(Visitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void handleEvent(ConditionNode node) {
        // Read once before the loop; when it is nonzero only the first child is visited.
        int flag = ValueStack.checkCount;
        for (ConditionNode child : node.getChildren()) {
            child.matches(this.visitor);
            if (flag != 0) {
                break;
            }
        }
    }
}
