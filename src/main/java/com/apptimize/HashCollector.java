package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the keys of the variants the user is already enrolled in whose targeting still holds.
 */
class HashCollector extends DefaultVisitor {
    private final Set<String> keys = new HashSet<>();
    private IdSetFilter labels;
    private Permissions permissions;

    @Override
    public boolean visit(Variant2 variant) {
        if (labels.getValue() && !permissions.isHidden() && (permissions.canView() || permissions.canEdit())) {
            keys.add(variant.key);
        }
        return true;
    }

    static IdSetFilter _access$502(HashCollector collector, IdSetFilter labels) {
        collector.labels = labels;
        return labels;
    }

    static Permissions _access$602(HashCollector collector, Permissions permissions) {
        collector.permissions = permissions;
        return permissions;
    }

    static Set<String> _access$700(HashCollector collector) {
        return collector.keys;
    }
}
