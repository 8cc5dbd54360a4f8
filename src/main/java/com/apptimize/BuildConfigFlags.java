/*
 * Holds one package-private static int, mode, set to zero at class load.
 */
package com.apptimize;

// Opaque build flag; always 0.
final class BuildConfigFlags {
    static int mode = 0;
}
