/*
 * The experiment types a test may belong to.
 */
package com.apptimize;

// Kinds of experiment a test can be.
enum ExperimentKind {
    CODE_BLOCK,
    DYNAMIC_VARIABLE,
    VISUAL,
    FEATURE_FLAG
}
