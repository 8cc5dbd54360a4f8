package com.apptimize;

/** Whether an applied update is an instant update or the winner of a test. */
public enum UpdateKind { INSTANT_UPDATE, WINNER }
