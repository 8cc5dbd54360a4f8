/*
 * Tests the SDK's logging: the level filter, forwarding to a log monitor, and what reaches logcat
 * under the tag that logcat() reads. One test sets the SDK up with debug on and checks that
 * sdk.log is written while the monitor gets nothing below INFO. The other drives Logger directly
 * through filter and forwarding settings.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final List<String> monitored = new ArrayList<>();

    private ServerStandIn server;

    @After
    public void restore() throws Exception {
        SdkTestSupport.reset();
        if (server != null) server.close();
        // Logger's settings are static, so they are restored to no monitor and VERBOSE for the
        // next test.
        Logger.setLogMonitor(null, false);
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    private List<String> logcat() {
        List<String> lines = new ArrayList<>();
        // a release build logs under the hidden tag, which reads ""
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            // item.type is the Android log priority: 2 for verbose, 3 for debug and 6 for error.
            lines.add(item.type + ":" + item.msg);
        }
        return lines;
    }

    @Test
    public void setupLogsAtTheLevelSetAndWritesTheDebugLogs() throws Exception {
        server = SdkTestSupport.startStandIn();
        server.putMetadata("key1", SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.<String, Object>emptyMap()).toString());
        List<String> levels = new CopyOnWriteArrayList<>();
        // With true, lines go to the monitor instead of logcat, so logcat must stay empty.
        Apptimize.setLogMonitor((level, tag, message, t) -> levels.add(level.name()), true);
        // Level INFO means the monitor must never get DEBUG or VERBOSE lines.
        SdkTestSupport.setup(server, "key1", new ApptimizeOptions().setDebug(true).setLogLevel(ApptimizeOptions.LogLevel.INFO));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdk.log");
        // the debug log is written and flushed; the diagnostic trail's timer flushes it every second
        SdkTestSupport.waitFor(() -> log.length() > 0 && !ShadowLog.getLogsForTag(Analytics.TAG).isEmpty());
        SdkTestSupport.drain();
        assertFalse(levels.isEmpty());
        assertFalse(levels.contains("DEBUG") || levels.contains("VERBOSE"));
        assertEquals("[]", logcat().toString());
    }

    @Test
    public void levelFilterAndMonitorForwarding() {
        Apptimize.setLogMonitor((level, tag, message, t) -> monitored.add(level + ":" + message), true);
        // At WARNING, the info and verbose lines are filtered out.
        Logger.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        Logger.logTaggedInfo("T", "info");
        Logger.logTaggedWarning("T", "warning");
        Logger.logTaggedErrorThrowable("T", "error", new RuntimeException());
        Logger.logTaggedVerbose("T", "verbose");
        // untagged lines are kept out of a release build at every level
        Logger.logError("T", "untagged");
        assertEquals("[WARNING:warning, ERROR:error]", monitored.toString());
        // forwarded: the monitor instead of logcat
        assertEquals("[]", logcat().toString());

        monitored.clear();
        // With false, each line goes both to the monitor and to logcat.
        Apptimize.setLogMonitor((level, tag, message, t) -> monitored.add(level + ":" + message), false);
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Logger.logTaggedVerbose("T", "verbose");
        Logger.logTaggedUnrecordedDebug("T", "debug");
        assertEquals("[VERBOSE:verbose, DEBUG:debug]", monitored.toString());
        assertEquals("[2:verbose, 3:debug]", logcat().toString());

        // With no monitor, lines go to logcat only, so the list grows by the error line.
        Apptimize.setLogMonitor(null, true);
        Logger.logTaggedError("T", "error");
        assertEquals("[2:verbose, 3:debug, 6:error]", logcat().toString());
    }
}
