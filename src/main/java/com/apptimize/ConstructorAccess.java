/*
 * A class whose only constructor is private, so no instance can ever be created.
 */
package com.apptimize;

// Tag type of synthetic constructors; callers pass null
final class ConstructorAccess {
    private ConstructorAccess() {
    }
}
