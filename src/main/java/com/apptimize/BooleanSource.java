package com.apptimize;

// Whether the current node is active: parent active, enrolled or in range, and targeted
public class BooleanSource extends ValueStack<ConditionNode, Boolean> {
    private RangeStack range;
    private Permissions permissions;
    private IdSetFilter labels;

    public BooleanSource() {
        super(ConditionNode.class, true);
    }

    public Boolean get() {
        return peek();
    }

    @Override
    protected Boolean convert(ConditionNode node) {
        if (!peek()) {
            return false;
        }
        return (labels.getValue() || range.peek()) && (permissions.canView() || permissions.canEdit());
    }

    static RangeStack _access$1002(BooleanSource source, RangeStack range) {
        source.range = range;
        return range;
    }

    static Permissions _access$1102(BooleanSource source, Permissions permissions) {
        source.permissions = permissions;
        return permissions;
    }

    static IdSetFilter _access$1202(BooleanSource source, IdSetFilter labels) {
        source.labels = labels;
        return labels;
    }
}
