package com.apptimize;

/**
 * Logs, for each variant of the config, whether it applies to the user and why not.
 */
class ExposureEmitter extends DefaultVisitor {
    private static final String TAG = ExposureEmitter.class.getSimpleName();
    private Permissions permissions;
    private IdSetFilter labels;
    private BooleanSource combined;

    private ExposureEmitter() {
    }

    ExposureEmitter(AccessTag access) {
        this();
    }

    @Override
    public boolean visit(Variant2 variant) {
        String name = variant.getTestName() + "/" + variant.getVariantName();
        if (combined.get()) {
            Logger.logTaggedVerbose(TAG, "applies: " + name + (labels.getValue() ? " (enrolled)" : ""));
        } else if (permissions.isHidden() || !(permissions.canView() || permissions.canEdit())) {
            Logger.logTaggedVerbose(TAG, "not targeted: " + name);
        } else {
            Logger.logTaggedVerbose(TAG, "not allocated: " + name);
        }
        return true;
    }

    static Permissions _access$1402(ExposureEmitter emitter, Permissions permissions) {
        emitter.permissions = permissions;
        return permissions;
    }

    static IdSetFilter _access$1502(ExposureEmitter emitter, IdSetFilter labels) {
        emitter.labels = labels;
        return labels;
    }

    static BooleanSource _access$1602(ExposureEmitter emitter, BooleanSource combined) {
        emitter.combined = combined;
        return combined;
    }
}
