/*
 * Implements every Visitor callback by returning false and doing nothing else. A subclass can
 * override only the visits it needs, or an instance can be used where no visit should act.
 */
package com.apptimize;

public class NoOpVisitor implements Visitor {
    @Override
    public boolean visit(ServerConfig parser) {
        return false;
    }

    @Override
    public boolean visit(Variant variant) {
        return false;
    }

    @Override
    public boolean visit(Group group) {
        return false;
    }

    @Override
    public boolean visit(Event event) {
        return false;
    }

    @Override
    public boolean visit(TestVariant testVariant) {
        return false;
    }

    @Override
    public boolean visit(Element element) {
        return false;
    }

    @Override
    public boolean visit(Style style) {
        return false;
    }

    @Override
    public boolean visit(Marker marker) {
        return false;
    }
}
