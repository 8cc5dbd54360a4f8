/*
 * COMPLETE maps to no StateFlag, so SessionController.getStateFlags drops it. A session starts in
 * PENDING, which reports STALE.
 */
package com.apptimize;

// Internal states of the metadata session; each maps to the public-facing StateFlag it implies (or none).
enum SessionFlag {
    STARTING(StateFlag.LOADING),
    PENDING(StateFlag.STALE),
    COMPLETE(null),
    DOWNLOADING(StateFlag.DOWNLOADING);

    final StateFlag stateFlag;

    SessionFlag(StateFlag stateFlag) {
        this.stateFlag = stateFlag;
    }
}
