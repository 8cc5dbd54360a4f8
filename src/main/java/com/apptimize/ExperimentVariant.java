/*
 * Holds the visual changes still pending below one view-tree node, plus what already took effect
 * there. resolve is called once per child rule. It strips the matched first rule from each
 * change's path and carries longer paths into the child state. Single-step paths are applied
 * through the SpecContext, and their specs, actions and bindings are gathered. Every resolve
 * returns a fresh state, so states of sibling children never share mutable collections.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// The visual changes resolved at one node of the view tree: changes whose path goes on below it, and what applied at it.
public class ExperimentVariant {
    /**
     * Shared by all states and used only as a match test: a negative compare result means the
     * first rule of a path does not fit the child.
     */
    private static final DefaultComparator MATCHER = new DefaultComparator();

    // One visual change: the view path it targets (from the screen down), the property values it sets, its actions and event bindings.
    public static class Change {
        /**
         * Rules from the current node down to the target view; resolve shortens it by one rule per
         * tree level.
         */
        final List<ExperimentRule> path;
        final Map<String, Object> values;
        final List<InvokeAction> actions;
        final List<EventBinding> bindings;

        public Change(List<ExperimentRule> path, Map<String, Object> values, List<InvokeAction> actions, List<EventBinding> bindings) {
            this.path = path;
            this.values = values;
            this.actions = actions;
            this.bindings = bindings;
        }
    }

    private final List<Change> changes;
    private final List<InvokeAction> actions;
    private final List<EventBinding> bindings;
    private final Set<ExpectedCallSpec> applied;

    /**
     * Starts with empty mutable action, binding and spec collections, which resolve fills on the
     * state it returns.
     */
    public ExperimentVariant(List<Change> changes) {
        this(changes, new ArrayList<InvokeAction>(), new ArrayList<EventBinding>(), new HashSet<ExpectedCallSpec>());
    }

    private ExperimentVariant(List<Change> changes, List<InvokeAction> actions, List<EventBinding> bindings, Set<ExpectedCallSpec> applied) {
        this.changes = changes;
        this.actions = actions;
        this.bindings = bindings;
        this.applied = applied;
    }

    public static ExperimentVariant empty() {
        return new ExperimentVariant(Collections.<Change>emptyList());
    }

    public boolean isEmpty() {
        return changes.isEmpty() && actions.isEmpty() && bindings.isEmpty() && applied.isEmpty();
    }

    public List<InvokeAction> getActions() {
        return actions;
    }

    public List<EventBinding> getBindings() {
        return bindings;
    }

    // The properties this state sets on its view.
    public Set<ExpectedCallSpec> getAppliedSpecs() {
        return applied;
    }

    /**
     * Returns null for an empty state rather than a hash of four empty collections.
     */
    public Integer getHash() {
        return isEmpty() ? null : Integer.valueOf(Objects.hash(changes, actions, bindings, applied));
    }

    // The state of a child node described by rule: changes ending at it are applied to its view through context.
    public ExperimentVariant resolve(ExperimentRule rule, SpecContext context) {
        // remaining is handed to result before it is filled, so changes added in the loop end up
        // in the returned state.
        List<Change> remaining = new ArrayList<Change>();
        ExperimentVariant result = new ExperimentVariant(remaining);
        for (Change change : changes) {
            // Changes with an empty path, or whose first rule compares negative against rule, are
            // dropped from the child's state.
            if (change.path.isEmpty() || MATCHER.compare(change.path.get(0), rule) < 0) {
                continue;
            }
            // Example: path [A, B] matched at A continues as [B] into the child; path [A] has
            // nothing left, so its values, actions and bindings take effect at this child.
            List<ExperimentRule> rest = change.path.subList(1, change.path.size());
            if (!rest.isEmpty()) {
                remaining.add(new Change(rest, change.values, change.actions, change.bindings));
                continue;
            }
            for (Map.Entry<String, Object> value : change.values.entrySet()) {
                // A null return from context.apply is skipped, and equal specs from several
                // changes count once in the set.
                ExpectedCallSpec spec = context.apply(value.getKey(), value.getValue());
                if (spec != null) {
                    result.applied.add(spec);
                }
            }
            result.actions.addAll(change.actions);
            result.bindings.addAll(change.bindings);
        }
        return result;
    }
}
