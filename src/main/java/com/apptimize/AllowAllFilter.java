/*
 * Chained handler that accepts every Candidate and every Subject; the next visitor is handed to
 * the superclass.
 */
package com.apptimize;

final class AllowAllFilter extends ChainedHandler {

    AllowAllFilter(Visitor next) {
        super(next);
    }

    @Override
    public boolean accept(Candidate candidate) {
        return true;
    }

    @Override
    public boolean accept(Subject subject) {
        return true;
    }

}
