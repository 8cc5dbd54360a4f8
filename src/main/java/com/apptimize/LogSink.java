/*
 * Keeps a bounded in-memory list of formatted log lines. record() builds one line from a
 * timestamp, the level and tag, the message and, if given, the stack trace. Once 200 lines are
 * held, it drops the oldest before appending.
 */
package com.apptimize;

import java.util.ArrayDeque;

// Keeps the most recent SDK log lines in memory so a diagnostic report can include them.
final class LogSink {
    static final int CAPACITY = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<String>();

    private LogSink() {
    }

    static void record(String levelTag, String tag, String message, Throwable t) {
        StringBuilder line = new StringBuilder();
        line.append(System.currentTimeMillis()).append(' ').append(levelTag).append('/').append(tag).append(": ").append(message);
        if (t != null) {
            line.append('\n').append(Logger.stackTraceOf(t));
        }
        // Locking the deque makes the size check and the remove/add one step, so concurrent
        // callers never push it past CAPACITY.
        synchronized (lines) {
            if (lines.size() == CAPACITY) {
                lines.removeFirst();
            }
            lines.addLast(line.toString());
        }
    }
}
