/*
 * Holds the services, user info and version strings handed to components, plus the thread helpers
 * they share. post sends tasks to the main looper or to one private single-thread executor. runNow
 * runs a task inline. createScheduler wraps the shared ScheduledExecutorService for delayed runs,
 * and nextLogSequence numbers log entries across threads.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared collaborators, handed to each component.
 */
public class AppConfig {
    private final ServiceManager serviceManager;
    private final EventDispatcher errorReporter;
    private final UserInfo userInfo;
    private final String appVersion;
    private final String sdkVersion;
    private final ScheduledExecutorService scheduler;
    /**
     * A single thread, so tasks posted as LISTENER run one at a time in the order they were
     * posted.
     */
    private final ExecutorService listenerThread = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0, so the first nextLogSequence call returns 1.
     */
    private final AtomicInteger logSequence = new AtomicInteger();

    public AppConfig(ServiceManager serviceManager, EventDispatcher errorReporter, UserInfo userInfo, String appVersion, String sdkVersion, ScheduledExecutorService scheduler) {
        this.serviceManager = serviceManager;
        this.errorReporter = errorReporter;
        this.userInfo = userInfo;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.scheduler = scheduler;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public EventDispatcher getErrorReporter() {
        return errorReporter;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long now() {
        // Wall-clock time, which can jump when the device clock changes.
        return System.currentTimeMillis();
    }

    // Runs the task on the given thread: MAIN is the app's main looper, LISTENER the SDK's listener thread.
    public void post(ThreadKind kind, Runnable task) {
        if (kind == ThreadKind.MAIN) {
            // Each call makes a new Handler, but all of them feed the same main looper queue, so
            // MAIN tasks keep their posting order.
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            listenerThread.execute(task);
        }
    }

    // Runs the task now on the calling thread; callers read its result right after.
    public void runNow(BaseTask task) {
        task.run();
    }

    public int nextLogSequence() {
        return logSequence.incrementAndGet();
    }

    public DelayedScheduler createScheduler(BaseTask task) {
        // Every scheduler made here shares the one executor passed to the constructor.
        return new DelayedScheduler(scheduler, task);
    }
}
