package com.apptimize;

public abstract class TypedVisitorAdapter implements Visitor {

    public abstract void handleEvent(ConditionNode ohNoe);

    @Override
    public boolean visit(ServerConfig rule) {
        handleEvent((ConditionNode) rule);
        return true;
    }

    @Override
    public boolean visit(Variant state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Group state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Event state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Variant2 variant) {
        handleEvent((ConditionNode) variant);
        return true;
    }

    @Override
    public boolean visit(Element state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Style state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    @Override
    public boolean visit(Marker state) {
        handleEvent((ConditionNode) state);
        return true;
    }

    public static boolean enabled = false;

}
