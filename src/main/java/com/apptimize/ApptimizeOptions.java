/*
 * Setup options collected by chained setters: each public setter stores its argument and returns
 * this object, so a setup can be written as one expression. The matching getters are
 * package-private, so only SDK code reads the values back. Unset fields keep Java defaults: null
 * for the endpoint, server URL and log level, and false for the two flags.
 */
package com.apptimize;

public class ApptimizeOptions {
    private String dashboardEndpoint;
    private String serverUrl;
    private boolean debug;
    private LogLevel logLevel;
    private boolean autoPublish;

    /** The metadata server's address (http://host:port); the metadata comes from {serverUrl}/metadata/{appKey}. */
    public ApptimizeOptions setServerUrl(String url) {
        serverUrl = url;
        return this;
    }

    /**
     * Null until setServerUrl is called; the stored text is never checked for format.
     */
    String getServerUrl() {
        return serverUrl;
    }

    /** Writes the SDK's debug log to a file. */
    public ApptimizeOptions setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    boolean isDebug() {
        return debug;
    }

    /** The least severe level of the SDK's log lines that reach logcat or the app's LogMonitor. */
    public ApptimizeOptions setLogLevel(LogLevel level) {
        logLevel = level;
        return this;
    }

    LogLevel getLogLevel() {
        return logLevel;
    }

    /** Reports each test assignment to the third-party analytics SDKs found in the app. */
    public ApptimizeOptions setAutoPublish(boolean autoPublish) {
        this.autoPublish = autoPublish;
        return this;
    }

    boolean isAutoPublish() {
        return autoPublish;
    }

    /** The live dashboard connection's address (ws://host:port/path); without it the SDK opens no such connection. */
    public ApptimizeOptions setDashboardEndpoint(String endpoint) {
        dashboardEndpoint = endpoint;
        return this;
    }

    String getDashboardEndpoint() {
        return dashboardEndpoint;
    }

    // Ordered from most to least verbose: Logger compares ordinals.
    public enum LogLevel {
        /**
         * Each constant carries the one-letter tag returned by getTag. A new level must go between
         * its neighbours by verbosity, not simply at the end.
         */
        VERBOSE("V"), DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
}
