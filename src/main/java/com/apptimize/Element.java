/*
 * A leaf node of the condition tree: it has no children, and matching hands the element straight
 * to the visitor's visit.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// A leaf of a variant: a variable binding or an operation
public interface Element extends ConditionNode {
    @Override
    default boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    default List<ConditionNode> getChildren() {
        return Collections.emptyList();
    }

    // Adds the config items this element needs (for preloading); most elements need none
    default void collectItems(List<ConfigNode> items) {
    }
}
