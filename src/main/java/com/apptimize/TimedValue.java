/*
 * Pairs a long time with an int value.
 */
package com.apptimize;

class TimedValue {
    /**
     * The nonzero FLAG_ values are distinct powers of two, so any of them ORed into one int can be
     * told apart.
     */
    static int FLAG_EIGHT = 8;
    static int FLAG_FOUR = 4;
    static int FLAG_NONE = 0;
    static int FLAG_ONE = 1;
    static int FLAG_TWO = 2;
    long time;
    int value;

    TimedValue(long time, int value) {
        this.time = time;
        this.value = value;
    }
}
