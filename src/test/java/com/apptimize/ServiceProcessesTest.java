package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Two processes of one app in one Robolectric run: the service process (pid 4100) and a remote one (pid 4200). */
@RunWith(RobolectricTestRunner.class)
public class ServiceProcessesTest {
    static final int OWNER = 4100, REMOTE = 4200;

    Application app;
    ServiceManager owner, remote;
    final List<EventPriority> reports = Collections.synchronizedList(new ArrayList<EventPriority>());

    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    // Robolectric reads no plain manifest (its default resource mode needs a built apk): the services the
    // library's manifest declares are given to its package manager, so ApptimizeService binds for real.
    static void installManifestServices(Application app) throws Exception {
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ServiceProcessesTest.class.getResourceAsStream("/main/AndroidManifest.xml")).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            ServiceInfo info = new ServiceInfo();
            info.name = ((Element) services.item(i)).getAttribute("android:name");
            info.packageName = app.getPackageName();
            info.applicationInfo = app.getApplicationInfo();
            info.processName = app.getApplicationInfo().processName;
            shadowOf(app.getPackageManager()).addOrUpdateService(info);
        }
    }

    // One JVM stands for both processes: its pid and ServiceManager's per-process cache follow the one acting.
    static void enter(int pid) {
        ShadowProcess.setPid(pid);
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceInstalled", pid == OWNER);
    }

    ServiceManager startIn(int pid, String process) {
        ShadowProcess.setPid(pid);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(process, pid, null)));
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceChecked", false);
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setSink((priority, attributes) -> reports.add(priority));
        ServiceManager manager = new ServiceManager(dispatcher);
        manager.start(app);
        return manager;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 4000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static ServiceClient engine(ServiceManager manager) {
        return ReflectionHelpers.getField(manager, "engine");
    }

    Map<Integer, Messenger> registered() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "serviceMessenger"), "clients");
    }

    boolean registered(ServiceManager manager, int pid) {
        Object reply = ReflectionHelpers.getField(engine(manager), "replyMessenger");
        synchronized (registered()) {
            return reply == registered().get(pid);
        }
    }

    @Before
    public void startBothProcesses() throws Exception {
        app = RuntimeEnvironment.getApplication();
        installManifestServices(app);
        owner = startIn(OWNER, app.getApplicationInfo().processName);
        await(() -> registered(owner, OWNER));
        remote = startIn(REMOTE, app.getApplicationInfo().processName + ":remote");
    }

    @After
    public void resetStatics() {
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceChecked", false);
        ReflectionHelpers.setStaticField(Apptimize.class, "disabled", false);
    }

    // An owner of state in either process, its calls replayable by name.
    static class Counter implements Stopwatch {
        long total, starts;

        void add(long n) {
            total += n;
        }

        public long getElapsed() {
            return total;
        }

        public void start() {
            starts++;
        }

        public void stop() {
        }

        public void reset() {
        }
    }

    static EventTracker trackerOf(Counter counter, ServiceManager manager) throws Exception {
        return new EventTrackerBuilder(counter).register("add", Counter.class.getDeclaredMethod("add", long.class)).build(manager);
    }

    static boolean sent(ServiceManager manager) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine(manager), "executor"), "active") == null;
    }

    @Test
    public void remoteProcessBindsRegistersWithItsPidAndSendsItsChanges() throws Exception {
        assertFalse(remote.isServiceRunning());
        enter(OWNER);
        assertTrue(owner.isServiceRunning());
        await(() -> registered(remote, REMOTE));
        assertTrue(registered(owner, OWNER));
        assertEquals(2, registered().size());
        // a change recorded in the remote process leaves for the service process once registered
        enter(REMOTE);
        Counter mine = new Counter();
        mine.add(5);
        trackerOf(mine, remote).recordIfChanged("add", mine.getElapsed(), 5L);
        await(() -> sent(remote));
    }

    @Test
    public void changesRefreshesThenDisableFromTheServiceReachTheRemoteProcess() throws Exception {
        await(() -> registered(remote, REMOTE));
        enter(REMOTE);
        Counter mine = new Counter();
        mine.add(5);
        // its change comes back relayed, and it asks the service for the owner's state
        trackerOf(mine, remote).recordIfChanged("add", mine.getElapsed(), 5L);
        remote.initialize();
        await(() -> sent(remote));
        // the service process replaced its state: the others are told to reload it
        enter(OWNER);
        Counter owned = new Counter();
        owned.add(7);
        trackerOf(owned, owner).recordTime(owned.getElapsed());
        assertFalse(engine(remote).stopped);
        // the service process is switched off: so is every registered process
        owner.pause();
        await(() -> engine(remote).stopped);
        assertTrue(Apptimize.isDisabled());
    }

    @Test
    public void sendRetriesOnlyATooLargeTransactionAndAtMostThreeTimes() throws Exception {
        await(() -> registered(remote, REMOTE));
        ServiceClient client = engine(remote);
        AtomicInteger sends = new AtomicInteger();
        AtomicReference<RemoteException> failure = new AtomicReference<>();
        client.serviceMessenger = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message message) throws RemoteException {
                sends.incrementAndGet();
                throw failure.get();
            }
        });
        Message message = Message.obtain();
        message.what = 5;
        failure.set(new TransactionTooLargeException());
        client.sendMessage(message);
        assertEquals(3, sends.getAndSet(0));
        client.sendRegistration();
        assertEquals(3, sends.getAndSet(0));
        failure.set(new RemoteException());
        client.sendMessage(message);
        assertEquals(1, sends.getAndSet(0));
        // a dead service drops the connection: the next message binds again
        failure.set(new DeadObjectException());
        client.sendMessage(message);
        assertEquals(1, sends.get());
        assertNull(client.serviceMessenger);
    }

    @Test
    public void wrongProcessAndUnlockableStoreAreReported() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        BaseTask task = new BaseTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        new ServiceManager(new EventDispatcher()).runLocked(task);
        assertEquals(1, runs.get());
        enter(OWNER);
        owner.checkService();
        assertTrue(reports.isEmpty());
        enter(REMOTE);
        remote.checkService();
        assertEquals(Collections.singletonList(EventPriority.WRONG_PROCESS), reports);
        // the lock file's name is hidden: the lock is taken on the files directory itself, which fails
        owner.runLocked(task);
        assertEquals(1, runs.get());
        assertEquals(EventPriority.STORE_LOCK_FAILED, reports.get(1));
    }
}
