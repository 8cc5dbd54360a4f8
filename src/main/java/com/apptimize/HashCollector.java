/*
 * Walks the config tree and adds a variant's key when labels holds and permissions allow viewing
 * or editing without hiding it. labels and permissions must be set before the walk, and returning
 * true keeps it going.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the keys of the variants the user is already enrolled in whose targeting still holds.
 */
class HashCollector extends DefaultVisitor {
    final Set<String> keys = new HashSet<>();
    IdSetFilter labels;
    Permissions permissions;

    @Override
    public boolean visit(TestVariant variant) {
        if (labels.getValue() && !permissions.isHidden() && (permissions.canView() || permissions.canEdit())) {
            keys.add(variant.key);
        }
        return true;
    }
}
