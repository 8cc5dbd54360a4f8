package com.apptimize;

// Process-wide SDK switches set during setup.
public class ApptimizeConfig {
    // Writes the debug diagnostic trail (Analytics) to a file.
    public static volatile boolean debugLogging = false;
    // Keeps the bootstrap file in the files directory instead of the cache directory.
    public static volatile boolean useFilesDir = false;
}
