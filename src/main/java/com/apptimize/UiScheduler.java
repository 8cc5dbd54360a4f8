/*
 * Schedules view work on the main thread through View.post or AppInfoUtil. scheduleForView and
 * flush share the scheduled map: a view's task waits there until its posted runnable or a flush
 * runs it.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Runs view work on the main thread; follow-up work is coalesced to one pending task per view.
public class UiScheduler {
    /**
     * Weak keys, so a pending entry does not keep a detached view alive.
     */
    private final Map<View, Runnable> scheduled = new WeakHashMap<View, Runnable>();

    // Runs the pending follow-ups now, so that what is read next is current.
    void prepare() {
        flush();
    }

    // Runs the pending follow-ups now, before values are put back.
    void prepareUpdate() {
        flush();
    }

    void postToView(View view, Runnable task) {
        view.post(task);
    }

    // At once on the main thread, else posted to it.
    void execute(Runnable task) {
        AppInfoUtil.postToMain(task);
    }

    void scheduleForView(final View view, Runnable task) {
        // Only the first call for a view posts; later calls before it runs just replace the task,
        // so scheduling A and then B runs only B.
        boolean posted = scheduled.containsKey(view);
        scheduled.put(view, task);
        if (!posted) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    Runnable latest = scheduled.remove(view);
                    if (latest != null) {
                        latest.run();
                    }
                }
            });
        }
    }

    private void flush() {
        // Takes a snapshot and clears the map first, so tasks may schedule again; runnables
        // already posted later find no entry and do nothing.
        List<Runnable> tasks = new ArrayList<Runnable>(scheduled.values());
        scheduled.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
