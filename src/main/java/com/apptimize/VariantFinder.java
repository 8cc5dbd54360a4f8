package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * VariantFinder stores the visited variant whose id equals variantId in found.
 *
 */

class VariantFinder extends NoOpVisitor {

    VariantFinder(ServerConfig parser, long variantId, AtomicReference found) {
        this.parser = parser;
        this.variantId = variantId;
        this.found = found;
    }

    final ServerConfig parser;
    final long variantId;
    final AtomicReference found;

    @Override
    public boolean visit(Variant2 variant) {
        if(variant.getId() == variantId) {
            found.set(variant);
            return true;
        }
        return false;
    }
}
