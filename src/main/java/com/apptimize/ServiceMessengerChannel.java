/*
 * Every inbound message, whether it comes from another process through getMessenger or locally
 * through handleMessage or forwardMessage, is queued to one handler, so receive runs one message
 * at a time. A registration (what 2) stores a pid with its reply messenger. Later broadcasts
 * iterate a copy of that map, and a failed send removes the pid. Outgoing what 1 carries one
 * handler's name and checksum, 2 relays a replayed call and 5, sent without data, switches the SDK
 * off.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

// Runs in the service process: keeps the reply messengers of the registered processes, runs
// the calls they send on this process's handlers, and relays state changes to them.
// Keys are those of ServiceClient's bundles (ServiceClient.STRINGS).
class ServiceMessengerChannel implements MessengerChannel {
    private static final String TAG = ServiceMessengerChannel.class.getSimpleName();

    final ServiceManager manager;
    final Context context;
    final EventDispatcher dispatcher;
    /**
     * The service process may itself be registered in clients, and ownPid lets receive and
     * broadcast skip it.
     */
    private final int ownPid = android.os.Process.myPid();
    /**
     * Guarded by synchronizing on the map itself, because registrations run on the handler thread
     * while updateVariant can reach send's removal path from any caller thread.
     */
    private final Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();
    private final Handler handler;
    private final Messenger messenger;

    ServiceMessengerChannel(ServiceManager manager, Context context, EventDispatcher dispatcher) {
        this.manager = manager;
        this.context = context;
        this.dispatcher = dispatcher;
        // All received messages are processed in order on the looper that LooperThread.create()
        // provides, not on the sender's thread.
        this.handler = new Handler(LooperThread.create().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                receive(msg);
            }
        };
        this.messenger = new Messenger(handler);
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void handleMessage(Message message) {
        // Only queues the message, so it is processed later by receive and the caller never waits
        // for it.
        handler.sendMessage(message);
    }

    @Override
    public void forwardMessage(Message message) {
        handler.sendMessage(message);
    }

    @Override
    public void updateVariant(String name, long checksum) {
        Bundle data = new Bundle();
        data.putString(ServiceClient.STRINGS[19], name);
        data.putLong(ServiceClient.STRINGS[18], checksum);
        // exceptPid is ownPid, so every other registered process gets what 1 with the handler name
        // and checksum.
        broadcast(1, data, ownPid, false);
    }

    private void receive(Message msg) {
        String[] k = ServiceClient.STRINGS;
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1: {
                // already applied by its sender: replay here (unless sent from this process) and in the others
                int sender = data.getInt(k[12]);
                String name = data.getString(k[14]);
                String method = data.getString(k[11]);
                Object[] args = (Object[]) data.getSerializable(k[15]);
                if (sender != ownPid) {
                    run(name, method, args);
                }
                Bundle out = new Bundle();
                out.putString(k[10], name);
                out.putString(k[8], method);
                out.putLong(k[7], data.getLong(k[13]));
                out.putSerializable(k[6], args);
                // The call is re-sent under the outgoing key names as what 2 to every registered
                // process except the original sender and this one, since both have already applied
                // it.
                broadcast(2, out, sender, false);
                break;
            }
            case 2: {
                synchronized (clients) {
                    // A second registration from the same pid replaces its earlier messenger.
                    clients.put(data.getInt(k[21]), msg.replyTo);
                }
                break;
            }
            case 3:
                run(data.getString(k[0]), data.getString(k[1]), (Object[]) data.getSerializable(k[4]));
                break;
            case 4:
                // arg1 carries the requester's pid, which send uses only to log and to drop the
                // entry if delivery fails.
                refresh(msg.replyTo, msg.arg1);
                break;
            case 5:
                // Iterates a copy, so pids removed by failed sends during the loop do not disturb
                // it. The process named in arg1 and this one are skipped.
                for (Map.Entry<Integer, Messenger> client : clients().entrySet()) {
                    if (client.getKey() != msg.arg1 && client.getKey() != ownPid) {
                        refresh(client.getValue(), client.getKey());
                    }
                }
                break;
            case 6:
                // one process switched the SDK off: all of them do
                broadcast(5, null, -1, true);
                break;
            default:
                Logger.logWarning(TAG, "Unknown message " + msg.what);
                break;
        }
    }

    // Runs a registered method of a handler of this process.
    private void run(String name, String method, Object[] args) {
        // An unknown name is logged and the call dropped rather than thrown, so one bad message
        // cannot stop the handler thread.
        EventTracker tracker = manager.getHandler(name);
        if (tracker == null) {
            Logger.logWarning(TAG, "No handler registered as " + name);
            return;
        }
        tracker.replay(method, args);
    }

    // Sends the current state checksum of every handler to one process.
    private void refresh(Messenger target, int pid) {
        // One message goes out per handler, so with no handlers registered the target receives
        // nothing.
        for (Map.Entry<String, EventTracker> entry : manager.handlers.entrySet()) {
            Bundle data = new Bundle();
            data.putString(ServiceClient.STRINGS[19], entry.getKey());
            data.putLong(ServiceClient.STRINGS[18], entry.getValue().getOwner().getChecksum());
            send(target, pid, 1, data);
        }
    }

    private Map<Integer, Messenger> clients() {
        synchronized (clients) {
            // The copy is taken under the lock so that callers can iterate it while send removes
            // dead pids from the original without a ConcurrentModificationException.
            return new HashMap<Integer, Messenger>(clients);
        }
    }

    // This process has already applied what it relays, so it is left out unless includeOwn.
    private void broadcast(int what, Bundle data, int exceptPid, boolean includeOwn) {
        for (Map.Entry<Integer, Messenger> client : clients().entrySet()) {
            int pid = client.getKey();
            // Example: with ownPid 7, exceptPid 42 and registered pids {7, 42, 99}, only 99 is
            // sent to. includeOwn adds 7.
            if (pid != exceptPid && (includeOwn || pid != ownPid)) {
                send(client.getValue(), pid, what, data);
            }
        }
    }

    private void send(Messenger target, int pid, int what, Bundle data) {
        // A registration that had no replyTo stored null, and such entries are skipped silently.
        if (target == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = what;
        if (data != null) {
            // Each message gets its own copy because broadcast passes the same Bundle for every
            // target.
            message.setData(new Bundle(data));
        }
        try {
            target.send(message);
        } catch (RemoteException e) {
            Logger.logWarningThrowable(TAG, "Process " + pid + " is gone", e);
            synchronized (clients) {
                clients.remove(pid);
            }
        }
    }
}
