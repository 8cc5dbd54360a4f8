/*
 * Adds an enabled flag to ConditionNode; a disabled subject can be skipped.
 */
package com.apptimize;

// A tree node that a ChainedHandler may skip as a whole
public interface Subject extends ConditionNode {
    boolean isEnabled();
}
