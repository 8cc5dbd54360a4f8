/*
 * Flushes the log writer's log stream and then its trace stream, each under its own lock, and then
 * clears the writer's flushPending flag.
 */
package com.apptimize;

/**
 * Flushes the streams of the log writer
 */
class LogFlushTask extends BaseTask {
    final LogWriter logWriter;

    LogFlushTask(LogWriter logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        // A null stream is skipped, so a writer with only one of the two streams still gets that
        // one flushed.
        if (logWriter.logStream != null) {
            // Locking on the stream object itself serializes this flush with any other code
            // synchronized on that same stream.
            synchronized (logWriter.logStream) {
                try {
                    logWriter.logStream.flush();
                } catch (Exception e) {
                    // The failure is logged and not rethrown, so the trace stream below is still
                    // flushed.
                    Logger.logTaggedErrorThrowable(LogWriter.TAG, logMessages[0], e);
                }
            }
        }
        if (logWriter.traceStream != null) {
            synchronized (logWriter.traceStream) {
                try {
                    logWriter.traceStream.flush();
                } catch (Exception e) {
                    Logger.logTaggedErrorThrowable(LogWriter.TAG, logMessages[1], e);
                }
            }
        }
        // This is cleared after both attempts, whether a flush failed or a stream was null.
        logWriter.flushPending = false;
    }

    private static final String logMessages[];

    // XOR-decodes each message with a five-value key
    static  {
        String decoded[] = new String[2];
        String encoded[] = { "", "" };
        // Each encoded entry is decoded separately: index 0 feeds the log-stream error and index 1
        // the trace-stream error.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int i = 0;
            while (i < length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        logMessages = decoded;
    }
}
