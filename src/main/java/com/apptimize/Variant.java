/*
 * A condition-tree node for one variant: its id and name, the condition lists a Candidate exposes,
 * and its child nodes. Visitors reach it through matches, which calls the visitor's Variant
 * overload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Variant node of the config tree: targeting conditions and the elements (variables, operations) it applies
public class Variant implements Candidate {
    private final long id;
    private final String name;
    private final List<Condition> conditions;
    private final List<Condition> forceConditions;
    private final List<ConditionNode> children;

    public Variant(long id, String name, List<Condition> conditions, List<Condition> forceConditions, List<ConditionNode> children) {
        this.id = id;
        this.name = name;
        // Both condition lists are kept as given; only children are copied into an unmodifiable
        // list, so later changes to the caller's children list do not show up here.
        this.conditions = conditions;
        this.forceConditions = forceConditions;
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    public String getName() {
        return name;
    }

    // The variant id, recorded as the applied id of the variables it sets
    public long getId() {
        return id;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public List<Condition> getForceConditions() {
        return forceConditions;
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
