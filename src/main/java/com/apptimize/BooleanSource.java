/*
 * Boolean ValueStack seeded with true; its convert step combines the parent entry with the range,
 * permission and label state.
 */
package com.apptimize;

// Whether the current node is active: parent active, enrolled or in range, and targeted
public class BooleanSource extends ValueStack<ConditionNode, Boolean> {
    RangeStack range;
    Permissions permissions;
    IdSetFilter labels;

    public BooleanSource() {
        super(ConditionNode.class, true);
    }

    public Boolean get() {
        return peek();
    }

    @Override
    protected Boolean convert(ConditionNode node) {
        // An inactive parent makes every descendant inactive, whatever its own targeting.
        if (!peek()) {
            return false;
        }
        return (labels.getValue() || range.peek()) && (permissions.canView() || permissions.canEdit());
    }
}
