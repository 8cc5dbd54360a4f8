/*
 * show posts a PopupActivityCallback to the tracker for the new popup. refresh prunes popups whose
 * views were collected, then posts either an ActivityDispatchCallback or a PopupStateCallback for
 * the last popup. applyWysiwygData replaces the list with at most one popup named in the editor
 * data and then refreshes. All reporting goes through tracker.post.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Keeps the popups open over the activity in front; the last one is the screen shown. Main thread only.
class PopupManager {
    private static final String KEY_POPUP = "popup";

    final ActivityTracker tracker;
    final List<PopupInfo> popups = new ArrayList<>();

    PopupManager(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    void show(PopupInfo popup) {
        tracker.post(new PopupActivityCallback(this, popup));
    }

    // Drops popups that are gone and records the top screen: the last popup, else the activity.
    void refresh() {
        // The iterator's remove deletes entries whose root was collected during the loop without a
        // ConcurrentModificationException.
        for (Iterator<PopupInfo> it = popups.iterator(); it.hasNext();) {
            if (it.next().getRoot() == null) {
                it.remove();
            }
        }
        if (popups.isEmpty()) {
            tracker.post(new ActivityDispatchCallback(tracker));
            return;
        }
        PopupInfo top = popups.get(popups.size() - 1);
        // Passes the top popup together with its current root view.
        tracker.post(new PopupStateCallback(tracker, top, top.getRoot()));
    }

    // The visual editor names the popup it previews over the activity (none: the activity itself).
    void applyWysiwygData(Activity activity, JSONObject data) {
        // Earlier popups are dropped whatever the data says, so when the popup key is absent the
        // list ends up empty and refresh reports the activity.
        popups.clear();
        String name = data.optString(KEY_POPUP, null);
        if (name != null) {
            // The popup's root is the activity root that ViewUtils.findRoot returns.
            popups.add(new PopupInfo(name, ViewUtils.findRoot(activity)));
        }
        refresh();
    }
}
