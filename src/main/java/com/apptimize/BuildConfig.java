package com.apptimize;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static int branchFlag;
    public static int flag;
    public static int loopFlag;
}
