package com.apptimize;

final class AllowAllFilter extends ChainedHandler {

    AllowAllFilter(Visitor next) {
        super(next);
    }

    @Override
    public boolean accept(Candidate handler) {
        return true;
    }

    @Override
    public boolean accept(Subject handler) {
        return true;
    }

}
