/*
 * Robolectric tests of the SDK split across two processes of one app, simulated in one JVM by
 * switching the shadow pid and ServiceManager's static flags. startBothProcesses first sets the
 * SDK up as the owner, which runs ApptimizeService. It then starts a second ServiceManager as the
 * remote process and waits until both clients' reply messengers sit in the service messenger's
 * clients map under their pids. The tests check registration, change relaying through
 * EventTracker, the service-driven disable, send retries and error reports. tearDown disables from
 * the owner and waits for the remote engine to stop before the shared reset.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.IMessenger;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServerStandIn;

/** Two processes of one app in one Robolectric run: the service process (pid 4100) and a remote one (pid 4200). */
@RunWith(RobolectricTestRunner.class)
public class ServiceProcessesTest {
    /**
     * The two values only need to differ. The service keys its clients map by pid, and
     * registered(manager, pid) reads that map back.
     */
    static final int OWNER = 4100, REMOTE = 4200;

    Application app;
    ServerStandIn server;
    ServiceManager owner, remote;
    /**
     * Only the dispatchers built by startIn feed this list, so reports from the owner's setup
     * never appear in it.
     */
    final List<EventPriority> reports = Collections.synchronizedList(new ArrayList<EventPriority>());

    // One JVM stands for both processes: its pid and ServiceManager's per-process cache follow the one acting.
    static void enter(int pid) {
        ShadowProcess.setPid(pid);
        // serviceInstalled is true only while acting as OWNER, so anything asking whether this
        // process hosts the service gets that process's answer.
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceInstalled", pid == OWNER);
    }

    /**
     * Unlike enter, this also changes which process ActivityManager reports as running. The owner
     * reports the app's processName, and the remote one reports that name plus ":remote".
     */
    void become(int pid, String process) {
        ShadowProcess.setPid(pid);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(process, pid, null)));
        // Resetting serviceChecked makes the next ServiceManager run its process check again for
        // the new identity instead of reusing the previous answer.
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceChecked", false);
    }

    ServiceManager startIn(int pid, String process) {
        become(pid, process);
        EventDispatcher dispatcher = new EventDispatcher();
        // The sink records only the event priority, in arrival order, which is what the
        // WRONG_PROCESS and STORE_LOCK_FAILED assertions compare.
        dispatcher.setSink((priority, attributes) -> reports.add(priority));
        ServiceManager manager = new ServiceManager(dispatcher);
        manager.start(app);
        return manager;
    }

    static ServiceClient engine(ServiceManager manager) {
        return ReflectionHelpers.getField(manager, "engine");
    }

    Map<Integer, Messenger> registered() {
        // This is the service side's map of registered clients, keyed by pid, held by the owner's
        // service messenger.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "serviceMessenger"), "clients");
    }

    boolean registered(ServiceManager manager, int pid) {
        Object reply = ReflectionHelpers.getField(engine(manager), "replyMessenger");
        synchronized (registered()) {
            // This is an identity comparison: it is true only when the very reply messenger this
            // manager's client holds is stored under that pid, so an entry for another process or
            // a stale messenger does not count.
            return reply == registered().get(pid);
        }
    }

    // The app sets the SDK up in its main process, which runs ApptimizeService; then a remote process starts.
    @Before
    public void startBothProcesses() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The owner becomes the app's main process before setup, so the ServiceManager that setup
        // creates takes the service-owning role.
        become(OWNER, app.getApplicationInfo().processName);
        server = SdkTestSupport.startStandIn();
        SdkTestSupport.setup(server, "key", new ApptimizeOptions());
        // The drain lets queued initialization tasks finish before the instance is read.
        SdkTestSupport.drain();
        owner = ServiceManager.getInstance();
        SdkTestSupport.waitFor(() -> registered(owner, OWNER));
        // The remote process starts only after the owner has registered, so the service is already
        // running when it binds.
        remote = startIn(REMOTE, app.getApplicationInfo().processName + ":remote");
        SdkTestSupport.waitFor(() -> registered(remote, REMOTE));
    }

    @After
    public void tearDown() throws Exception {
        enter(OWNER);
        // Restoring the static instance makes Apptimize.disable act through the service-owning
        // manager, whatever startIn left there.
        ReflectionHelpers.setStaticField(ServiceManager.class, "instance", owner);
        Apptimize.disable();
        // the remote process's disable must land before the next setup
        SdkTestSupport.waitFor(() -> engine(remote).stopped);
        // The remote scheduler is idled so work queued by its stop runs before reset.
        shadowOf(ReflectionHelpers.<LooperThread>getField(engine(remote), "scheduler").getLooper()).idle();
        SdkTestSupport.reset();
        server.close();
        // serviceChecked is cleared again after reset, so the next test's first ServiceManager
        // repeats its process check.
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceChecked", false);
    }

    // An owner of state in the remote process, its calls replayable by name.
    static class Counter implements SyncedState {
        long total;

        void add(long n) {
            total += n;
        }

        public long getChecksum() {
            return total;
        }

        /**
         * The persistence hooks do nothing, so these tests exercise only the call relay, not
         * storage.
         */
        public void reload() {
        }

        public void save() {
        }

        public void reset() {
        }
    }

    static EventTracker trackerOf(Counter counter, ServiceManager manager) throws Exception {
        // The builder maps the name "add" to Counter.add(long), the same name recordCall is given.
        // build ties the tracker to the given process's manager.
        return new EventTrackerBuilder(counter).register("add", Counter.class.getDeclaredMethod("add", long.class)).build(manager);
    }

    static boolean sent(ServiceManager manager) {
        // This is the same idle-executor check reset uses: a null active means the client has sent
        // everything handed to it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine(manager), "executor"), "active") == null;
    }

    @Test
    public void remoteProcessBindsRegistersWithItsPidAndSendsItsChanges() throws Exception {
        // The pid is still REMOTE here, left by startIn in @Before.
        assertFalse(remote.isServiceRunning());
        // no messenger channel outside the service process: nothing to bind to, no process to update
        assertNull(remote.getMessenger());
        remote.updateVariant("name", 1L);
        enter(OWNER);
        assertTrue(owner.isServiceRunning());
        assertTrue(registered(remote, REMOTE));
        assertTrue(registered(owner, OWNER));
        // There are exactly two entries, one per process, which counts the owner's own client.
        assertEquals(2, registered().size());
        // a change recorded in the remote process leaves for the service process once registered
        enter(REMOTE);
        Counter mine = new Counter();
        mine.add(5);
        // Checksum 5 travels together with the call's argument 5L.
        trackerOf(mine, remote).recordCall("add", mine.getChecksum(), 5L);
        SdkTestSupport.waitFor(() -> sent(remote));
    }

    @Test
    public void refreshesThenTheAppsDisableFromTheServiceReachTheRemoteProcess() throws Exception {
        enter(REMOTE);
        Counter mine = new Counter();
        mine.add(5);
        // its change comes back relayed, and the service answers its sync with the checksum of every owner of state
        trackerOf(mine, remote).recordCall("add", mine.getChecksum(), 5L);
        remote.initialize();
        SdkTestSupport.waitFor(() -> sent(remote));
        // The client is still running after its sync; only the disable below stops it.
        assertFalse(engine(remote).stopped);
        // the app switches the SDK off in its main process: the service turns it off in every registered process
        enter(OWNER);
        Apptimize.disable();
        SdkTestSupport.waitFor(() -> engine(remote).stopped);
    }

    @Test
    public void sendRetriesOnlyATooLargeTransactionAndAtMostThreeTimes() throws Exception {
        ServiceClient client = engine(remote);
        AtomicInteger sends = new AtomicInteger();
        AtomicReference<RemoteException> failure = new AtomicReference<>();
        // This replaces the client's messenger with one that counts each attempt and throws
        // whatever failure holds, so retries can be counted without a real service.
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
        // A too-large transaction gives the first send plus two retries, three attempts in all.
        assertEquals(3, sends.getAndSet(0));
        // A registration goes through the same retry limit.
        client.sendRegistration();
        assertEquals(3, sends.getAndSet(0));
        failure.set(new RemoteException());
        client.sendMessage(message);
        // A plain RemoteException is tried once and not retried.
        assertEquals(1, sends.getAndSet(0));
        // a dead service: the connection is made anew and the message sent on it
        failure.set(new DeadObjectException());
        // The send runs on its own thread so the test thread stays free to idle the main looper in
        // waitFor while the connection is remade.
        Thread sender = new Thread(() -> client.sendMessage(message));
        sender.start();
        SdkTestSupport.waitFor(() -> !sender.isAlive());
        // The counting stub sees a single attempt, so the resend went over the new connection
        // rather than the failing messenger.
        assertEquals(1, sends.get());
        assertNotNull(client.serviceMessenger);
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
        // A manager that was never started still runs the task, so runs becomes 1.
        new ServiceManager(new EventDispatcher()).runLocked(task);
        assertEquals(1, runs.get());
        enter(REMOTE);
        remote.checkService();
        assertEquals(Collections.singletonList(EventPriority.WRONG_PROCESS), reports);
        // the lock file's name is hidden: the lock is taken on the files directory itself, which fails
        remote.runLocked(task);
        // The task does not run when the lock fails, so runs stays at 1 and the second report
        // follows WRONG_PROCESS.
        assertEquals(1, runs.get());
        assertEquals(EventPriority.STORE_LOCK_FAILED, reports.get(1));
    }
}
