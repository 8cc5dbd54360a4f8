package com.apptimize;

public class NoOpVisitor implements Visitor {
    @Override
    public boolean visit(ServerConfig configParser) {
        return false;
    }

    @Override
    public boolean visit(Variant valueNode) {
        return false;
    }

    @Override
    public boolean visit(Group groupNode) {
        return false;
    }

    @Override
    public boolean visit(Event experimentNode) {
        return false;
    }

    @Override
    public boolean visit(TestVariant testVariant) {
        return false;
    }

    @Override
    public boolean visit(Element filterNode) {
        return false;
    }

    @Override
    public boolean visit(Style ruleNode) {
        return false;
    }

    @Override
    public boolean visit(Marker scopeNode) {
        return false;
    }
}
