package com.apptimize;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final List<String> monitored = new ArrayList<>();

    @After
    public void restore() {
        Logger.setLogMonitor(null, false);
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    private List<String> logcat() {
        List<String> lines = new ArrayList<>();
        // a release build logs under the hidden tag, which reads ""
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            lines.add(item.type + ":" + item.msg);
        }
        return lines;
    }

    @Test
    public void levelFilterAndMonitorForwarding() {
        Apptimize.setLogMonitor((level, tag, message, t) -> monitored.add(level + ":" + message), true);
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
        Apptimize.setLogMonitor((level, tag, message, t) -> monitored.add(level + ":" + message), false);
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Logger.logTaggedVerbose("T", "verbose");
        Logger.logTaggedUnrecordedDebug("T", "debug");
        assertEquals("[VERBOSE:verbose, DEBUG:debug]", monitored.toString());
        assertEquals("[2:verbose, 3:debug]", logcat().toString());

        Apptimize.setLogMonitor(null, true);
        Logger.logTaggedError("T", "error");
        assertEquals("[2:verbose, 3:debug, 6:error]", logcat().toString());
    }
}
