/*
 * Fills itself with one ReflectiveEventTracker and one ReflectiveEventBridge, in that order, when
 * constructed.
 */
package com.apptimize;

import java.util.ArrayList;

/** The external trackers this SDK knows; each checks by itself whether its SDK is present. */
class ExternalTrackerList extends ArrayList<ExternalTracker> {
    ExternalTrackerList(DataStore dataStore) {
        add(new ReflectiveEventTracker());
        add(new ReflectiveEventBridge());
    }
}
