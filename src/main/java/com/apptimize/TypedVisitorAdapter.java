package com.apptimize;

public abstract class TypedVisitorAdapter implements Visitor {

    public abstract void handleEvent(ConditionNode ohNoe);

    @Override
    public boolean visit(ConfigParser rule) {
        handleEvent((ConditionNode) rule);
        return true;
    }

    @Override
    public boolean visit(TestNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(AllocationNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(AlterationNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Variant2 variant) {
        handleEvent((ConditionNode) variant);
        return true;
    }

    @Override
    public boolean visit(VariableNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(FlagNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(GroupNode state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    public static boolean enabled = false;

}
