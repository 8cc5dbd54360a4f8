/*
 * Builds a table from each ExperimentKind ordinal to a case number from 1 to 4 for switching on
 * the kind; kinds not listed keep the default 0.
 */
package com.apptimize;

/**
 * Switch lookup table mapping ExperimentKind ordinals to case numbers.
 */
class TypeOrdinalMap {
    static final int[] ordinals = new int[ExperimentKind.values().length];

    static {
        // Catching NoSuchFieldError leaves a slot at 0 if that constant is absent at run time,
        // instead of failing class initialization.
        try {
            ordinals[ExperimentKind.CODE_BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}

        try {
            ordinals[ExperimentKind.DYNAMIC_VARIABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}

        try {
            ordinals[ExperimentKind.VISUAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}

        try {
            ordinals[ExperimentKind.FEATURE_FLAG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
