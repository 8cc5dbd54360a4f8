/*
 * Reports from each TestVariant visit whether it matched testId, returning true after storing the
 * variant and false otherwise. Other node kinds are left to NoOpVisitor.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * VariantFinder stores the visited variant whose test id equals testId in found.
 *
 */

class VariantFinder extends NoOpVisitor {

    VariantFinder(ServerConfig parser, long testId, AtomicReference found) {
        this.parser = parser;
        this.testId = testId;
        this.found = found;
    }

    final ServerConfig parser;
    final long testId;
    final AtomicReference found;

    @Override
    public boolean visit(TestVariant variant) {
        if(variant.getId() == testId) {
            // A later match overwrites an earlier one, so the reference holds the last matching
            // variant visited.
            found.set(variant);
            return true;
        }
        return false;
    }
}
