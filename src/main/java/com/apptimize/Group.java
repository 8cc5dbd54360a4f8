/*
 * A ConditionNode holding bucket ranges and child nodes, both copied into unmodifiable lists at
 * construction, so later changes to the caller's lists don't reach it. matches hands the node to
 * the visitor, and the visitor's answer becomes the result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Allocation node: its children apply to users whose bucket lies in one of its ranges
public class Group implements ConditionNode {
    private final List<Range> ranges;
    private final List<ConditionNode> children;

    public Group(List<Range> ranges, List<ConditionNode> children) {
        this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    public List<Range> getRanges() {
        return ranges;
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
