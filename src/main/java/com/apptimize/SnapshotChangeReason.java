/*
 * Reason value passed along with each snapshot transition to TrackingListener.onTransition.
 */
package com.apptimize;

public enum SnapshotChangeReason {
    UPDATED,
    RESTORED
}
