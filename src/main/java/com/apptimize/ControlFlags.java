/*
 * Holds one package-wide mutable int, breakFlag, which starts at zero.
 */
package com.apptimize;

final class ControlFlags {
    static int breakFlag = 0;
}
