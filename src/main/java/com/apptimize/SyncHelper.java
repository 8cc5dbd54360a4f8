/*
 * A single static string, computed once at class load from HookRegistry's simple name.
 */
package com.apptimize;

// Log tag of the hook plumbing.
class SyncHelper {
    static final String tag = HookRegistry.class.getSimpleName();
}
