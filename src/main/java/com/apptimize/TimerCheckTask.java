/*
 * Re-reads one named synced state and compares its checksum with the expected value, dispatching a
 * MismatchEventTask only when they still differ.
 */
package com.apptimize;

// Runs a while after a refresh found another checksum than the service's: reloads once more and
// reports a mismatch that is still there.
class TimerCheckTask extends BaseTask {
    private static final String TAG = TimerCheckTask.class.getSimpleName();

    final ServiceClient client;
    final String name;
    final long expected;
    final long actual;

    TimerCheckTask(ServiceClient client, String name, long expected, long actual) {
        this.client = client;
        this.name = name;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        SyncedState state = client.sessionManager.getHandler(name).getOwner();
        long checksum;
        // Locks the state so the reload and the checksum read happen together, with no other code
        // that locks the same object running in between.
        synchronized (state) {
            state.reload();
            checksum = state.getChecksum();
        }
        // Example: expected 42, earlier 40, now 41 logs "41 != 42 (was 40)" and reports 41 as the
        // checksum; a reload that gives 42 does nothing.
        if (checksum != expected) {
            Logger.logWarning(TAG, "State of " + name + " differs from the service: " + checksum + " != " + expected + " (was " + actual + ")");
            client.dispatcher.dispatch(EventPriority.NORMAL, new MismatchEventTask(client, name, null, null, expected, checksum));
        }
    }
}
