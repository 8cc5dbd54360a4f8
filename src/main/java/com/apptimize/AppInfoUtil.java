/*
 * Stateless helpers for running work on the main thread and for reading process facts. The two
 * process-name lookups fall back to the app's default process name, so a caller can compare the
 * process a service is declared in with the one it is running in.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.Date;
import java.util.List;

/** Small helpers about the app process and the main thread. */
final class AppInfoUtil {
    private AppInfoUtil() {}

    /** Runs the task on the main thread, now if already there. */
    static void postToMain(Runnable task) {
        // Runs inline on the main thread, so the task may finish before this method returns; from
        // any other thread it is queued.
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    static Date toDate(Long millis) {
        // A null millisecond value stays null instead of becoming the epoch.
        return millis == null ? null : new Date(millis);
    }

    static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /** The process a service of this app runs in (the app's own process unless declared otherwise). */
    static String getServiceProcessName(Context context, String serviceClass) {
        try {
            // Flags 0 asks for no extra metadata; only processName is read.
            ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, serviceClass), 0);
            // A service with no android:process attribute reports a null processName and shares
            // the app's default process.
            return info.processName != null ? info.processName : context.getApplicationInfo().processName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string means the service is not declared in the manifest; it matches no
            // real process name.
            return "";
        }
    }

    static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                // The running-process list is searched for this process's pid, since the default
                // name is wrong inside a secondary process.
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    if (p.pid == pid) {
                        return p.processName;
                    }
                }
            }
        }
        // Reached when the manager or list is unavailable or has no entry for this pid.
        return context.getApplicationInfo().processName;
    }
}
