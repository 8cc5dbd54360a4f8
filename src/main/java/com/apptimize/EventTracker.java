/*
 * Registers itself with ServiceManager under the owner's class name, merging methods from an
 * earlier tracker of the same owner. Incoming calls are replayed by reflection while holding the
 * owner's monitor and answered with its checksum; local calls, state notices and service-side
 * invocations go out through ServiceManager with the checksum attached.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Keeps an owner's state the same in every process: names the owner's methods that other
// processes may replay, and sends the owner's calls and state checksums through ServiceManager.
class EventTracker {
    private static final String TAG = EventTracker.class.getSimpleName();

    private final SyncedState owner;
    private final Map<String, Method> methods;
    private final ServiceManager manager;
    final String name;

    EventTracker(SyncedState owner, Map<String, Method> methods, ServiceManager manager) {
        this.owner = owner;
        this.manager = manager;
        this.name = owner.getClass().getName();
        // Copied so the builder's map can change later without affecting this tracker.
        this.methods = new HashMap<String, Method>(methods);
        // an owner may build several trackers: the registered one answers for all their methods
        EventTracker existing = manager.getHandler(name);
        // Only a tracker of the very same owner object is merged; on a name clash the earlier
        // tracker's method wins because putAll runs last.
        if (existing != null && existing.owner == owner) {
            this.methods.putAll(existing.methods);
        }
        // Registers after the merge so the stored handler carries the combined methods.
        manager.registerHandler(name, this);
    }

    SyncedState getOwner() {
        return owner;
    }

    // Replays a call made in another process; returns the owner's checksum afterwards.
    long replay(String method, Object[] args) {
        // Holding the owner's lock keeps the replayed call and the checksum read together against
        // other code that locks the owner.
        synchronized (owner) {
            Method target = methods.get(method);
            if (target == null) {
                Logger.logWarning(TAG, "No method " + method + " registered for " + name);
            } else {
                try {
                    target.invoke(owner, args);
                } catch (IllegalAccessException e) {
                    Logger.logErrorThrowable(TAG, "Cannot replay " + method, e);
                } catch (InvocationTargetException e) {
                    // The owner method's own exception is logged, not rethrown.
                    Logger.logErrorThrowable(TAG, "Replay of " + method + " failed", e.getCause());
                }
            }
            // The checksum is returned even when no method ran or the call failed.
            return owner.getChecksum();
        }
    }

    // The owner's state was replaced: the service process has the others reload theirs.
    void notifyStateReplaced(long checksum) {
        // Outside a running service nothing is sent.
        if (manager.isServiceRunning()) {
            manager.updateVariant(name, checksum);
        }
    }

    // The owner applied a new state: save it and, in the service process, have the others reload it.
    void recordState(long checksum) {
        owner.save();
        notifyStateReplaced(checksum);
    }

    // The owner ran a method locally: the other processes replay it.
    void recordCall(String method, long checksum, Object... args) {
        manager.sendEvent(name, method, checksum, args);
    }

    // Asks the service process to run one of the owner's methods.
    void invoke(String method, long checksum, Object[] args) {
        manager.dispatchEvent(name, method, checksum, args);
    }
}
