/*
 * Sorted set seeded with an entity's id plus the default id from ErrorReporter.
 */
package com.apptimize;

import java.util.TreeSet;

class IdentifierSet extends TreeSet {

    final IdentifiedEntity outer;

    IdentifierSet(IdentifiedEntity outer) {
        super();

        this.outer = outer;

        add(outer.getId());
        add(ErrorReporter.getDefaultId());
    }
}
