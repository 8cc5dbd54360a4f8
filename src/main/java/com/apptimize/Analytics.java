/*
 * Debug-only logging that writes JSON entries, one text line at a time, to a file opened in append
 * mode in the app's files directory. Nothing is stored or written unless
 * ApptimizeConfig.debugLogging is set, and enable must also set loggingActive, which every logging
 * method checks. start stores the shared context, session, config and callbacks, and starts a
 * repeating timer. The public log methods build a JSONObject and pass it to writeEntry. writeEntry
 * opens the writer on first use and numbers each line, and stop closes the writer.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics
{
    /**
     * Filled once by the static initializer and read only through s(n), so valid indices are 0 to
     * 26.
     */
    private static final String[] STRINGS = new String[27];

    static {
        for (int n = 0; n < STRINGS.length; n++) {
            STRINGS[n] = decode("");
        }
    }

    final static String TAG = Analytics.class.getSimpleName();

    /**
     * resetIdle sets this back to zero, and writeEntry can call resetIdle after writing.
     */
    static long idleMillis = 0L;

    /**
     * Set once flushPending has logged a non-null session record, so later flushes skip it;
     * writeEntry can also set it.
     */
    private static boolean flushed;
    private static AnalyticsCallbacks callbacks;
    private static Context context;
    private static DataStore session;
    private static AppConfig config;
    private static Timer timer;
    /**
     * Opened lazily by writeEntry and closed and nulled by stop; while it is null, the next write
     * tries again to open the file.
     */
    private static OutputStreamWriter writer;
    /**
     * Running count of lines written, placed in each line's prefix; this class never resets it.
     */
    private static int lineCount;
    /**
     * Taken from config.nextLogSequence each time the writer opens, so all lines from one open
     * file share one sequence value.
     */
    private static int sequence;
    static boolean loggingActive;

    /**
     * Fields are assigned only when debugLogging is on. The timer is created once, so repeat calls
     * replace the stored references without adding tasks; the task first runs after 1000 ms, then
     * every 1000 ms.
     */
    public static void start(AppConfig appConfig, Context context, DataStore session, AnalyticsCallbacks callbacks)
    {
        if (ApptimizeConfig.debugLogging) {
            Analytics.config = appConfig;
            Analytics.context = context;
            Analytics.session = session;
            Analytics.callbacks = callbacks;

            if (null == timer) {
                timer = new Timer();
                timer.schedule(new AnalyticsTimerTask(), 1000, 1000);
            }
        }
    }

    public static void enable()
    {
        loggingActive = true;
    }

    /**
     * The final message is logged before loggingActive is cleared, because logMessage writes
     * nothing once the flag is false. If close throws, the finally block still nulls the writer
     * before the method returns.
     */
    public static synchronized void stop()
    {
        Analytics.logMessage(s(6));
        loggingActive = false;
        if (null != writer) {
            try {
                writer.close();
            }
            catch (IOException e) {
                return;
            }
            finally {
                writer = null;
            }
        }
    }

    public static void resetIdle()
    {
        idleMillis = 0L;
    }

    /**
     * start must already have run with debugLogging on, because session and callbacks are
     * dereferenced without null checks. The session record is logged on each call until one
     * non-null record has been written; the config snapshot is logged on every call when present.
     */
    public static void flushPending()
    {
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                Log.i(TAG, s(4));
                if (!flushed) {
                    SessionRecord s = session.getSessionRecord();
                    if (null != s) {
                        Analytics.logSimple(Analytics.s(3), s.describe());
                        flushed = true;
                    }
                }
                ConfigSnapshot config = session.getConfigSnapshot();
                if (null != config) {
                    Analytics.logSimple(Analytics.s(5), config.describe());
                }
                callbacks.getFlushListener().onFlushed();
            }
        }
    }

    // PUBLIC API 

    public static void logValue(String format, Object value)
    {
        Analytics.logEntry(format, value, null, null);
    }

    /**
     * A null value becomes a fixed placeholder, and the whole entry is dropped if the text
     * contains either of two marker strings. Each non-null args[i] is stored under its index
     * converted to text. When Logger.count is nonzero, the loop stops after the first element. On
     * JSONException an empty object is written, so the call still leaves an entry in the file.
     */
    public static void logEntry(String format, Object value, Object extra, Object[] args)
    {
        int loopFlag = Logger.count;
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                String text = (null == value) ? s(24) : value.toString();
                if (text.contains(s(26)) || text.contains(s(25))) return;
                int i = 0;
                try {
                    JSONObject message = new JSONObject().put(format, text);
                    if (null != extra) message.put("", extra.toString());
                    if (null != args) {
                        i = 0;
                        while (i < args.length) {
                            if (null != args[i]) message.put("" + i, args[i].toString());
                            i++;
                            if (loopFlag != 0) break;
                        }
                    }

                    Analytics.writeEntry("", message);
                }
                catch (JSONException e) {
                    Analytics.writeEntry("", new JSONObject());
                }
            }
        }
    }

    public static void logSimple(String format, Object value)
    {
        Analytics.logEntryTraced(format, value, null, null);
    }

    /**
     * Works like logEntry, except that it also records the current thread's stack trace as a
     * single string, so each entry shows the call path that produced it.
     */
    public static void logEntryTraced(String format, Object value, Object extra, Object[] args)
    {
        int loopFlag = Logger.count;
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                String text = (null == value) ? s(8) : value.toString();
                if (text.contains(s(9)) || text.contains(s(7))) return;
                int i = 0;
                try {
                    JSONObject message = new JSONObject().put(format, text).put(s(10), Arrays.toString(Thread.currentThread().getStackTrace()));
                    if (null != extra) message.put("", extra.toString());
                    if (null != args) {
                        i = 0;
                        while (i < args.length) {
                            if (null != args[i]) message.put("" + i, args[i].toString());
                            i++;
                            if (loopFlag != 0) break;
                        }
                    }

                    Analytics.writeEntry("", message);
                }
                catch (JSONException e) {
                    Analytics.writeEntry("", new JSONObject());
                }
            }
        }
    }

    /**
     * Also used by stop and by writeEntry right after the file opens, to record the sequence
     * number.
     */
    public static void logMessage(String message)
    {
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                try {
                    Analytics.writeEntry("", new JSONObject().put(s(12), message).put(s(11), Arrays.toString(Thread.currentThread().getStackTrace())));
                }
                catch (JSONException e) {
                    Analytics.writeEntry("", new JSONObject());
                }
            }
        }
    }

    /**
     * items must be non-null; each LogItem is converted with toJson into one JSONArray stored with
     * the label and the stack trace. A nonzero Logger.count limits this to the first item.
     */
    public static void logArray(String label, List<LogItem> items)
    {
        int loopFlag = Logger.count;
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                try {
                    JSONArray array = new JSONArray();
                    Iterator<LogItem> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        LogItem item = iterator.next();
                        array.put(item.toJson());
                        if (loopFlag != 0) break;
                    }

                    Analytics.writeEntry("", new JSONObject().put(Analytics.s(0), label).put(Analytics.s(1), Arrays.toString(Thread.currentThread().getStackTrace())).put(Analytics.s(2), array));
                }
                catch (JSONException e) {
                    Analytics.writeEntry("", new JSONObject());
                }
            }
        }
    }

    /**
     * Synchronized so that lines from concurrent callers don't interleave and cannot race with
     * stop closing the writer. Nothing happens until start has set context. Once the file opens,
     * the logMessage call re-enters this method; the monitor is reentrant and writer is already
     * set, so that line goes out before the caller's message. If opening throws, the error is
     * logged and the entry is lost for this call only.
     */
    public static synchronized void writeEntry(String label, JSONObject message)
    {
        if (ApptimizeConfig.debugLogging) {
            if (loggingActive) {
                if (null != context) {
                    String prefix = "" + label + sequence + "" + lineCount + "";
                    if (null == writer) {
                        try {
                            Logger.logUnrecordedInfo(Analytics.TAG, s(23) + Analytics.context.getFilesDir().getAbsolutePath());
                            File f = new File(context.getFilesDir().getAbsolutePath(), s(14));
                            writer = new OutputStreamWriter(new FileOutputStream(f, true), s(15));
                            System.out.println(s(16) + writer + s(21) + f);
                            sequence = config.nextLogSequence();
                            Analytics.logMessage(s(20) + sequence);
                        }
                        catch (Exception e) {
                            Logger.logUnrecordedInfoThrowable(Analytics.TAG, s(19), e);
                        }
                    }
                    if (null != writer) {
                        try {
                            String[] lines = message.toString(4).split(s(17));
                            int index = 0;
                            while (index < lines.length) {
                                String line = "" + label + sequence + "" + lineCount + s(13) + lines[index];
                                ++lineCount;
                                // A failed write is swallowed so the remaining lines are still
                                // attempted; the writer is flushed once, after all lines.
                                if (null != writer) try {
                                    writer.write(line + "\n");
                                }
                                catch (Exception ignored) {}
                                ++index;
                            }  
                            try {
                                writer.flush();
                            }
                            catch (Exception ignored) {}
                        }
                        catch (JSONException e) {
                            Logger.logUnrecordedInfoThrowable(Analytics.TAG, s(22) + label + s(18) + message, e);
                        }
                    }
                    if (label.startsWith("")) flushed = true;
                    if (!label.startsWith("")) resetIdle();
                }
            }
        }
    }


    /**
     * An index outside 0 to 26 throws ArrayIndexOutOfBoundsException.
     */
    private static String s(int n)
    {
        return STRINGS[n];
    }

    // XOR-decodes an embedded string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The key repeats every five characters, so positions 0, 5 and 10 share one key and
            // positions 1, 6 and 11 share another; because XOR undoes itself, applying this twice
            // returns the input.
            switch (n % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }
}
