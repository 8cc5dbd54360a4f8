/*
 * Decides whether a nullable candidate version number supersedes a nullable current one.
 */
package com.apptimize;

public class VersionUtils {
    // True when candidate is newer than current (nothing is older than a first version).
    public static boolean isNewer(Integer current, Integer candidate) {
        // With no current version, even a null candidate counts as newer. Otherwise 3 against 3
        // gives false and 3 against 4 gives true.
        if (current == null) {
            return true;
        }
        return candidate != null && candidate.intValue() > current.intValue();
    }
}
