/*
 * Makes null distinct from the text "null" in log lines: null prints bare, while "" prints as two
 * quote marks.
 */
package com.apptimize;

final class LogUtils {
    private LogUtils() {
    }

    // Quotes a value for a log line, so empty and padded values stay visible.
    static String format(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }
}
