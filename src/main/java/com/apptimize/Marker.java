/*
 * Condition-tree node that only groups other nodes. matches() hands the node back to the visitor,
 * which decides the outcome.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Plain grouping node of the config tree
public class Marker implements ConditionNode {
    private final List<ConditionNode> children;

    public Marker(List<ConditionNode> children) {
        // Copying first means later changes to the caller's list never reach the node, and the
        // wrapper blocks changes through getChildren().
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return children;
    }
}
