/*
 * Two global switches, both public static and mutable from anywhere.
 */
package com.apptimize;

// Settings of the view tracking; off unless setup turns them on.
public class SdkConfig {
    public static boolean includeViewDescriptions = false;
    public static boolean verifyMethodCalls = false;
}
