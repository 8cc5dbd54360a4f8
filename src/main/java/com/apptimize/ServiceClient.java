/*
 * Connects this process to ApptimizeService through Messengers. It binds the service and registers
 * the process pid along with a reply messenger. It then sends event, timed event, sync, flush and
 * stop messages whose payloads sit in Bundles. Every send through sendMessage blocks on a latch
 * that sendRegistration releases once its message reaches the service. Replies arrive on a looper
 * thread created here. scheduleRefresh and handleEvent check the service's checksums against local
 * handler state.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends ServiceClientBase {

    private static final String TAG = ServiceClient.class.getSimpleName();

    /**
     * Bundle keys and log texts are decoded once when the class loads. Every method reads them by
     * fixed index, so reordering the array changes the key that each put and get uses.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    final ServiceManager sessionManager;
    final Context context;
    private final int pid;
    /**
     * Has a count of one and is released by a successful registration send. resetConnection
     * replaces it rather than reusing it, because a CountDownLatch cannot be re-armed.
     */
    private CountDownLatch connectedLatch;
    /**
     * Keyed by handler name. It holds at most one scheduled TimerCheckTask per name; scheduling a
     * new one cancels the previous one.
     */
    private final Map<String, Future> pendingFutures;
    private LooperThread scheduler;
    private Messenger replyMessenger;
    final EventDispatcher dispatcher;
    ServiceClientListener listener = null;
    Messenger serviceMessenger = null;
    private ServiceConnection serviceConnection;
    private SerialExecutor executor;
    /**
     * Guarded by this. It stays true from the first bindService call until resetConnection, so
     * repeated calls bind only once.
     */
    private boolean bound = false;
    boolean stopped = false;

    /**
     * sendMessage calls this after a DeadObjectException. Because the messenger is cleared, a
     * fresh unreleased latch is installed and bound is false again, the next waitForConnection
     * rebinds and blocks until a new registration succeeds.
     */
    public void resetConnection() {
        this.serviceMessenger = null;
        this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            this.bound = false;
        }
    }

    /**
     * The pid is read once here and then included in every registration and event bundle. Replies
     * sent to replyMessenger are handled by ReplyHandler on the looper thread created here, not on
     * the caller's thread. The wrapped executor has a single thread.
     */
    public ServiceClient(ServiceManager sessionManager, Context context, EventDispatcher dispatcher) {
        boolean debug = ServiceManager.enabled;
        this.connectedLatch = new CountDownLatch(1);
        this.pendingFutures = new HashMap();
        this.serviceConnection = new ServiceConnectionListener(this);
        this.executor = new SerialExecutor(Executors.newSingleThreadExecutor());
        this.sessionManager = sessionManager;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
        this.scheduler = LooperThread.create();
        this.replyMessenger = new Messenger(new ReplyHandler(this, this.scheduler.getLooper()));
        if (debug) {
            BaseTask.debug = !BaseTask.debug;
        }
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bindService() {
        // Only the check-and-set runs under the lock; the bind call runs outside it.
        synchronized (this) {
            if (this.bound) {
                return;
            }
            this.bound = true;
        }
        // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not already
        // running.
        this.context.bindService(new Intent(this.context, ApptimizeService.class), this.serviceConnection, 1);
    }

    /**
     * Every send waits here: this method binds if needed, then blocks until the current latch has
     * been counted down. An interrupt reaches sendMessage as InterruptedException.
     */
    private void waitForConnection() throws InterruptedException {
        bindService();
        this.connectedLatch.await();
    }

    /**
     * Sends what=2 with the pid and replyMessenger, so the service has a target for its replies.
     * The same Message is resent on each attempt, up to three attempts. Only
     * TransactionTooLargeException leads to a retry, after a 30 ms pause. An interrupted pause
     * still retries, because retry stays true. Any other RemoteException is logged and ends the
     * loop.
     */
    final void sendRegistration() {
        boolean debug = ServiceManager.enabled;
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[21], this.pid);
        boolean retry = true;
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = this.replyMessenger;
        message.setData(bundle);
        int retries = 0;
        while (true) {
            if (!retry) {
                break;
            } else if (retries >= 3) {
                break;
            } else {
                retry = false;
                try {
                    this.serviceMessenger.send(message);
                    // Releasing the latch here unblocks every sender waiting in waitForConnection.
                    this.connectedLatch.countDown();
                } catch (RemoteException e) {
                    if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                        retry = true;
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException interrupted) {
                            if (debug) {
                                Logger.logTaggedErrorThrowable(TAG, STRINGS[20], e);
                            }
                        }
                    } else {
                        Logger.logTaggedErrorThrowable(TAG, STRINGS[20], e);
                    }
                }
                retries++;
                // When ServiceManager.enabled is set, only one attempt is made.
                if (debug) {
                    break;
                }
            }
        }
    }

    final void onConnected() {
    }

    /**
     * Makes at most three attempts, and each one first waits for a registered connection. A dead
     * service resets the connection and retries. An oversized transaction retries after 30 ms.
     * Other remote errors and an interrupted wait are logged and stop the loop. Example: dead,
     * then too large, then dead again uses all three attempts, and the message is dropped without
     * any log entry.
     */
    final void sendMessage(Message message) {
        boolean debug = ServiceManager.enabled;
        boolean retry = true;
        int retries = 0;
        while (true) {
            if (!retry) {
                break;
            } else if (retries >= 3) {
                break;
            } else {
                retry = false;
                try {
                    waitForConnection();
                    this.serviceMessenger.send(message);
                } catch (DeadObjectException e) {
                    resetConnection();
                    retry = true;
                } catch (RemoteException e) {
                    if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                        retry = true;
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException interrupted) {
                            if (debug) {
                                Logger.logTaggedErrorThrowable(TAG, STRINGS[16], e);
                            }
                        }
                    } else {
                        Logger.logTaggedErrorThrowable(TAG, STRINGS[16], e);
                    }
                } catch (InterruptedException e) {
                    Logger.logTaggedErrorThrowable(TAG, STRINGS[17], e);
                }
                retries++;
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * ArgumentChecker.check validates args before they go into the Bundle as a Serializable. When
     * sessionManager reports the service as running, the message goes straight to its
     * handleMessage and the method returns. Otherwise the message is queued as an
     * EventMessageTask. With ServiceManager.enabled set, the message is both handled directly and
     * queued.
     */
    @Override
    public void trackEvent(String id, String name, long time, Object[] args) {
        ArgumentChecker.check(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[14], id);
        bundle.putString(STRINGS[11], name);
        bundle.putLong(STRINGS[13], time);
        bundle.putInt(STRINGS[12], this.pid);
        bundle.putSerializable(STRINGS[15], args);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        if (this.sessionManager.isServiceRunning()) {
            this.sessionManager.handleMessage(message);
            if (!ServiceManager.enabled) {
                return;
            }
        }
        this.executor.submit(new EventMessageTask(this, message));
    }

    /**
     * Follows the same path as trackEvent, using what=3 and its own keys, but the running-service
     * branch calls forwardMessage instead of handleMessage.
     */
    @Override
    public void trackTimedEvent(String id, String expression, long timestamp, Object[] conditions) {
        ArgumentChecker.check(conditions);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[0], id);
        bundle.putString(STRINGS[1], expression);
        bundle.putLong(STRINGS[2], timestamp);
        bundle.putInt(STRINGS[3], this.pid);
        bundle.putSerializable(STRINGS[4], conditions);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        if (this.sessionManager.isServiceRunning()) {
            this.sessionManager.forwardMessage(message);
            if (!ServiceManager.enabled) {
                return;
            }
        }
        this.executor.submit(new EventMessageTask(this, message));
    }

    @Override
    public void setListener(ServiceClientListener eventListener) {
        this.listener = eventListener;
    }

    @Override
    public void requestSync() {
        // The pid goes in arg1 instead of a Bundle, and replyTo gives the service a return
        // address.
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = this.replyMessenger;
        this.executor.submit(new EventMessageTask(this, message));
    }

    @Override
    public void requestFlush() {
        // Unlike requestSync, this message sets no replyTo.
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        this.executor.submit(new EventMessageTask(this, message));
    }

    @Override
    public void stop() {
        // The flag ensures that only the first call queues a what=6 message.
        if (!this.stopped) {
            this.stopped = true;
            Message message = Message.obtain();
            message.what = 6;
            this.executor.submit(new EventMessageTask(this, message));
        }
    }

    /**
     * Under the handler owner's lock, this reloads local state and compares its checksum with the
     * one the service expects. A match cancels and removes any pending check. A mismatch replaces
     * the pending check with a TimerCheckTask due in 2000 ms. cancel(false) does not interrupt a
     * check that is already running. Example: expected 7 with local 5 schedules a check; a later
     * message expecting 5 cancels it. Unknown names are ignored.
     */
    final void scheduleRefresh(Message message) {
        Bundle data = message.getData();
        String name = data.getString(STRINGS[19]);
        long expected = data.getLong(STRINGS[18]);
        EventTracker handler = this.sessionManager.getHandler(name);
        if (handler == null) {
            return;
        }
        SyncedState state = handler.getOwner();
        synchronized (state) {
            state.reload();
            long checksum = state.getChecksum();
            if (expected == checksum) {
                Future prevTask = this.pendingFutures.get(name);
                if (prevTask != null) {
                    prevTask.cancel(false);
                    this.pendingFutures.remove(name);
                }
            } else {
                Future prevTask = this.pendingFutures.get(name);
                if (prevTask != null) {
                    prevTask.cancel(false);
                }
                this.pendingFutures.put(name, SchedulerPool.scheduler.schedule(new TimerCheckTask(this, name, expected, checksum), 2000, TimeUnit.MILLISECONDS));
                if (ServiceManager.enabled) {
                    prevTask = this.pendingFutures.get(name);
                    if (prevTask != null) {
                        prevTask.cancel(false);
                        this.pendingFutures.remove(name);
                    }
                }
            }
        }
    }

    /**
     * Replays the event through the named handler and compares the returned value with the
     * expected value from the message. A mismatch is logged and dispatched at NORMAL priority as a
     * MismatchEventTask, unless uniqueId equals STRINGS[5]. Unknown handler names return early.
     */
    void handleEvent(Message message) {
        Bundle data = message.getData();
        String name = data.getString(STRINGS[10]);
        String uniqueId = data.getString(STRINGS[8]);
        long expected = data.getLong(STRINGS[7]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[6]);
        EventTracker handler = this.sessionManager.getHandler(name);
        if (handler == null) {
            return;
        }
        long actual = handler.replay(uniqueId, args);
        if (expected != actual) {
            if (!uniqueId.equals(STRINGS[5])) {
                Logger.logWarning(TAG, String.format(STRINGS[9], new Object[]{uniqueId, name, Arrays.toString(args), Long.valueOf(expected), Long.valueOf(actual)}));
                this.dispatcher.dispatch(EventPriority.NORMAL, new MismatchEventTask(this, name, uniqueId, args, expected, actual));
            }
        }
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The index modulo 5 picks the key, so index 12 hits case 2 and uses 56.
            switch (index % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
