/*
 * Appends timestamped lines to sdk.log and, when tracing, task begin/end markers to sdk.trace in a
 * chosen directory. start() opens both files in append mode and publishes the writer through the
 * volatile statics. log() goes through output and does nothing while output is null; begin()/end()
 * write through the instance. Each write locks its own stream and then, unless a flush is already
 * pending, queues one LogFlushTask on the background pool, so flushing stays off the caller's
 * thread.
 */
package com.apptimize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Writes the SDK's debug log (and, optionally, a task trace) to files. */
class LogWriter {
    static final String TAG = "LogWriter";
    /** The active writer; null while file logging is off. */
    static volatile LogWriter output;
    /** The active task tracer; null while tracing is off. */
    static volatile LogWriter sink;

    final Writer logStream;
    final Writer traceStream;
    volatile boolean flushPending;

    LogWriter(Writer logStream, Writer traceStream) {
        this.logStream = logStream;
        this.traceStream = traceStream;
    }

    /** Starts file logging into the given directory; with trace, task runs are traced too. */
    static synchronized void start(File dir, boolean trace) throws IOException {
        LogWriter w = new LogWriter(new FileWriter(new File(dir, "sdk.log"), true),
                trace ? new FileWriter(new File(dir, "sdk.trace"), true) : null);
        output = w;
        // sink is the same writer only when tracing; without trace it is null and the writer's
        // traceStream is null as well.
        sink = trace ? w : null;
    }

    static void log(String message) {
        // The volatile field is read once, so a concurrent start() cannot swap the writer between
        // the null check and the write.
        LogWriter w = output;
        if (w != null) {
            w.write(w.logStream, message);
        }
    }

    static String tagFor(Object o) {
        return o.getClass().getSimpleName();
    }

    void begin(BaseTask task) {
        write(traceStream, "begin " + tagFor(task));
    }

    void end() {
        write(traceStream, "end");
    }

    private void write(Writer stream, String line) {
        // A writer started without trace has a null traceStream, so begin() and end() on it write
        // nothing.
        if (stream == null) {
            return;
        }
        synchronized (stream) {
            try {
                stream.write(System.currentTimeMillis() + " " + line + "\n");
            } catch (IOException e) {
                // A failed write is logged, not rethrown, and the flush below is still scheduled.
                Logger.logTaggedErrorThrowable(TAG, "Log write failed", e);
            }
        }
        // flushPending lets a burst of writes share one queued flush task instead of one task per
        // line.
        if (!flushPending) {
            flushPending = true;
            ThreadPools.background.submit(new LogFlushTask(this));
        }
    }
}
