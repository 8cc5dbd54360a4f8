/*
 * Declares what a tracked view's node must offer: setup, moving to a new parent and position,
 * freezing, refreshing itself or its children, gathering live nodes, handling hooked setter calls
 * and firing events in two passes.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

// A tracked view of the tree: applies the changes resolved for it and forwards hooked setter calls.
public interface ViewBinding extends ExperimentNode {
    void initialize();

    void rebind(ExperimentNode source, Integer position);

    void freeze();

    void refresh();

    void refreshChildren();

    void collectNodes(Set<ExperimentNode> active);

    void onMethodCalled(ExpectedCallSpec spec, Method callingMethod);

    void dispatchPrimaryEvents();

    void dispatchSecondaryEvents();
}
