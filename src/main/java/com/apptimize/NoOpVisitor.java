package com.apptimize;

public class NoOpVisitor implements Visitor {
    @Override
    public boolean visit(ConfigParser configParser) {
        return false;
    }

    @Override
    public boolean visit(ValueNode valueNode) {
        return false;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        return false;
    }

    @Override
    public boolean visit(ExperimentNode experimentNode) {
        return false;
    }

    @Override
    public boolean visit(Variant2 variant2) {
        return false;
    }

    @Override
    public boolean visit(FilterNode filterNode) {
        return false;
    }

    @Override
    public boolean visit(RuleNode ruleNode) {
        return false;
    }

    @Override
    public boolean visit(ScopeNode scopeNode) {
        return false;
    }
}
