/*
 * Sends every typed visit callback, for each of the eight node types, to the one abstract
 * handleEvent, so a subclass handles all node kinds in one place. Each visit returns true once
 * handleEvent has run.
 */
package com.apptimize;

public abstract class TypedVisitorAdapter implements Visitor {

    /**
     * Receives every visited node unchanged, which requires each visited type to be a
     * ConditionNode.
     */
    public abstract void handleEvent(ConditionNode node);

    @Override
    public boolean visit(ServerConfig rule) {
        handleEvent(rule);
        return true;
    }

    @Override
    public boolean visit(Variant state) {
        handleEvent(state);
        return true;
    }

    @Override
    public boolean visit(Group state) {
        handleEvent(state);
        return true;
    }

    @Override
    public boolean visit(Event state) {
        handleEvent(state);
        return true;
    }

    @Override
    public boolean visit(TestVariant variant) {
        handleEvent(variant);
        return true;
    }

    @Override
    public boolean visit(Element state) {
        handleEvent(state);
        return true;
    }

    @Override
    public boolean visit(Style state) {
        handleEvent(state);
        return true;
    }

    @Override
    public boolean visit(Marker state) {
        handleEvent(state);
        return true;
    }

    public static boolean enabled = false;

}
