/*
 * Five enum constants, a through e, with ordinals 0 to 4 in declared order.
 */
package com.apptimize;

// Kinds switched on through EnumIndexMap.kindIndex.
enum ValueKind {
    a, b, c, d, e
}
