package com.apptimize;

/** Internal metadata states from which the public metadata flags are derived. */
public enum StateFlag { DOWNLOADING, PROCESSING, LOADING, STALE }
