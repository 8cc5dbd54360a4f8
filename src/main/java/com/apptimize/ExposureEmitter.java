/*
 * Visits each TestVariant and writes one verbose log line saying whether it applies, is not
 * targeted, or is not allocated. The three fields must be assigned before the walk, as visit reads
 * them with no null checks for every variant.
 */
package com.apptimize;

/**
 * Logs, for each variant of the config, whether it applies to the user and why not.
 */
class ExposureEmitter extends DefaultVisitor {
    private static final String TAG = ExposureEmitter.class.getSimpleName();
    Permissions permissions;
    IdSetFilter labels;
    BooleanSource combined;

    private ExposureEmitter() {
    }

    /**
     * The tag is not stored; it only selects this package constructor.
     */
    ExposureEmitter(AccessTag access) {
        this();
    }

    @Override
    public boolean visit(TestVariant variant) {
        String name = variant.getTestName() + "/" + variant.getVariantName();
        // combined is checked first, so permissions only pick the reason when the variant does not
        // apply; returning true keeps the walk going.
        if (combined.get()) {
            Logger.logTaggedVerbose(TAG, "applies: " + name + (labels.getValue() ? " (enrolled)" : ""));
        } else if (permissions.isHidden() || !(permissions.canView() || permissions.canEdit())) {
            Logger.logTaggedVerbose(TAG, "not targeted: " + name);
        } else {
            Logger.logTaggedVerbose(TAG, "not allocated: " + name);
        }
        return true;
    }
}
