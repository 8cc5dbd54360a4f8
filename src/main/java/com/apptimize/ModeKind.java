/*
 * Enum of four constants with no fields or behaviour.
 */
package com.apptimize;

// Modes switched on through EnumIndexMap.modeIndex.
enum ModeKind {
    a, b, c, d
}
