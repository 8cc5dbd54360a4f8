/*
 * Static logging front end: each public log method fixes a level plus two flags (forceTag and
 * unrecorded) and hands off to dispatchLog or dispatchLogThrowable. Those run one pipeline: a
 * build gate that lets only forced calls through outside debug builds, recording to LogSink, a
 * minLevel filter, the optional monitor, then Android Log with a per-level prefix. minLevel,
 * monitorRef and forwardToMonitor are shared static state set through setLogLevel and
 * setLogMonitor and read on every call. LOG_STRINGS is filled once in the static initializer
 * before any method can use it.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal wrapper around Android Log that filters by ApptimizeOptions.LogLevel
 * and can hand messages to an Apptimize.LogMonitor.
 */
public class Logger {
    /**
     * Lower bound for output in non-debug builds only; the check compares enum ordinals, so a
     * message whose level ordinal is below this one's is dropped after it has been recorded.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Held in an AtomicReference and read once per dispatch, so each call works with a single
     * monitor value even if setLogMonitor runs concurrently.
     */
    private static AtomicReference<Apptimize.LogMonitor> monitorRef = new AtomicReference<Apptimize.LogMonitor>(null);
    /**
     * When true, a message given to the monitor is not also written to Android Log; setLogMonitor
     * keeps it false whenever the monitor is null.
     */
    private static boolean forwardToMonitor = false;
    public static int count;
    /**
     * Indexes 2 and 10 replace the caller's tag in non-debug builds; 0, 1, 3, 4 and 5 prefix plain
     * messages; 6 to 9 and 11 prefix messages that carry a throwable.
     */
    private static final String[] LOG_STRINGS;

    // Obfuscated tag and prefix strings, decoded with a rotating XOR key.
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        LOG_STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles with period five over character position, e.g. position 7 gives 7
                // % 5 = 2 and key 12; applying the same XOR twice restores the input.
                switch (i % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 66;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interned so equal strings share one pooled instance.
            LOG_STRINGS[n] = new String(chars).intern();
        }
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    public static void setLogMonitor(Apptimize.LogMonitor monitor, boolean forward) {
        monitorRef.set(monitor);
        // Passing a null monitor forces forwarding off, so Android Log output resumes even if
        // forward was true.
        forwardToMonitor = forward && (monitor != null);
    }

    /**
     * Rebuilds the cause chain recursively as plain Throwables that keep only each message and its
     * top stack frame; the original exception classes are lost, and null input returns null.
     */
    private static Throwable trimThrowable(Throwable t) {
        if (t == null)
            return null;
        Throwable nt = new Throwable(t.getMessage(), trimThrowable(t.getCause()));
        // An empty trace has no element 0 to index, so the copy gets an empty trace instead.
        if (t.getStackTrace().length == 0)
            nt.setStackTrace(new StackTraceElement[0]);
        else
            nt.setStackTrace(new StackTraceElement[] { t.getStackTrace()[0] } );
        return nt;
    }

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static void logDebug(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void logDebugThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, t);
    }

    public static void logError(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void logErrorThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void logInfoThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, t);
    }

    public static void logVerbose(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void logTrace(String tag, String message) {
        // Same level and flags as logVerbose.
        dispatchLog(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    // Informational line kept in release builds (tagged).
    public static void logNotice(String tag, String message) {
        // Same level and flags as logTaggedInfo.
        dispatchLog(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void logWarning(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void logWarningThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, t);
    }

    public static void logTaggedDebug(String tag, String message) {
        // Tagged variants pass forceTag true; they are the only calls that get past the build gate
        // in non-debug builds.
        dispatchLog(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void logTaggedError(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void logTaggedErrorThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, t);
    }

    public static void logTaggedInfo(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void logTaggedInfoThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, t);
    }

    public static void logTaggedVerbose(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void logTaggedWarning(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void logTaggedWarningThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, t);
    }

    public static void logUnrecordedDebug(String tag, String message) {
        // Unrecorded variants skip LogSink.record but still reach the monitor and Android Log.
        dispatchLog(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void logUnrecordedDebugThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, t);
    }

    public static void logUnrecordedError(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void logUnrecordedErrorThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, t);
    }

    public static void logUnrecordedInfo(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void logUnrecordedInfoThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, t);
    }

    public static void logUnrecordedWarning(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void logUnrecordedWarningThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, t);
    }

    public static void logTaggedUnrecordedDebug(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void logTaggedUnrecordedError(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void logTaggedUnrecordedErrorThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, t);
    }

    public static void logTaggedUnrecordedInfo(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void logTaggedUnrecordedVerbose(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void logTaggedUnrecordedWarning(String tag, String message) {
        dispatchLog(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void logTaggedUnrecordedWarningThrowable(String tag, String message, Throwable t) {
        dispatchLogThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, t);
    }

    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level, String tag, String message, Throwable t) {
        // Read once into a local so the null check and the call see the same monitor.
        Apptimize.LogMonitor monitor = monitorRef.get();
        if (monitor == null)
            return false;
        monitor.log(level, tag, message, t);
        // The result tells the caller to stop before Android Log; it is false whenever no monitor
        // is set.
        return forwardToMonitor;
    }

    /**
     * Steps run in a fixed order: gate, record, level filter, monitor, Android Log; because
     * recording comes before the filter, LogSink receives messages that minLevel hides.
     */
    private static void dispatchLog(ApptimizeOptions.LogLevel level, boolean forceTag, boolean unrecorded, String tag, String message) {
        if (!BuildConfig.DEBUG) {
            if (!forceTag)
                return; // don't log anything
            // The fixed tag is swapped in before recording, so LogSink and the output both see it
            // rather than the caller's tag.
            tag = LOG_STRINGS[2];
        }

        if (!unrecorded)
            LogSink.record( level.getTag(), tag, message, null);

        // Debug builds skip this filter and output every level regardless of setLogLevel.
        if (!BuildConfig.DEBUG) {
            if (minLevel.ordinal() > level.ordinal())
                return;  // don't dispatch anything
        }
        // The monitor is told even when forwarding is off; in that case the message continues on
        // to Android Log as well.
        if (notifyMonitor(level, tag, message, null))
            return;  // don't dispatch anything

        // Each level adds its own prefix from LOG_STRINGS before the message.
        switch (level) {
            case VERBOSE:
                Log.v(tag, LOG_STRINGS[0] + message);
                break;
            case DEBUG:
                Log.d(tag, LOG_STRINGS[5] + message);
                break;
            case INFO:
                Log.i(tag, LOG_STRINGS[3] + message);
                break;
            case WARNING:
                Log.w(tag, LOG_STRINGS[1] + message);
                break;
            case ERROR:
                Log.e(tag, LOG_STRINGS[4] + message);
                break;
        }
    }


    /**
     * Same pipeline as dispatchLog, but the throwable is carried through recording, the monitor
     * and output, using index 10 for the tag and a separate set of prefixes.
     */
    private static void dispatchLogThrowable(ApptimizeOptions.LogLevel level, boolean forceTag, boolean unrecorded, String tag, String message, Throwable t) {
        if (!BuildConfig.DEBUG) {
            if (!forceTag)
                return; // don't log anything
            tag = LOG_STRINGS[10];
        }

        // In non-debug builds, while HookRegistry reports reentrancy, the throwable is replaced by
        // its trimmed copy before recording, so LogSink, the monitor and Android Log all receive
        // at most one frame per throwable in the chain.
        if (HookRegistry.isReentrant() && !BuildConfig.DEBUG)
            t = trimThrowable(t);

        if (!unrecorded)
            LogSink.record( level.getTag(), tag, message, t);

        if (!BuildConfig.DEBUG) {
            if (minLevel.ordinal() > level.ordinal())
                return;  // don't dispatch anything
        }
        if (notifyMonitor(level, tag, message, t))
            return;  // don't dispatch anything

        switch (level) {
            case VERBOSE:
                // The Log overloads that take a throwable append its stack trace to the message.
                Log.v(tag, LOG_STRINGS[11] + message, t);
                break;
            case DEBUG:
                Log.d(tag, LOG_STRINGS[6] + message, t);
                break;
            case INFO:
                Log.i(tag, LOG_STRINGS[9] + message, t);
                break;
            case WARNING:
                Log.w(tag, LOG_STRINGS[8] + message, t);
                break;
            case ERROR:
                Log.e(tag, LOG_STRINGS[7] + message, t);
                break;
        }
    }

}
