/*
 * A tracked view tree node exposing its state, its root path as rules, a JSON form, and reverting
 * when no longer active.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// A node of the tracked view tree; the root is the screen, the others are view bindings.
public interface ExperimentNode {
    ExperimentVariant getState();

    // A fresh mutable path from the root to this node.
    List<ExperimentRule> getHierarchy();

    JSONObject toJson() throws JSONException;

    void revertIfInactive(boolean isAltered, Set<ExperimentNode> lastActiveSet);
}
