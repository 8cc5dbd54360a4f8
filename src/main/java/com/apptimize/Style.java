/*
 * A leaf of the condition tree wrapping one ConfigNode; visitors reach it through matches, which
 * calls the visitor's Style overload, and it reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// Leaf holding a config item (e.g. a resource of a visual change)
public class Style implements ConditionNode {
    private final ConfigNode value;

    public Style(ConfigNode value) {
        this.value = value;
    }

    public ConfigNode getValue() {
        return value;
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return Collections.emptyList();
    }
}
