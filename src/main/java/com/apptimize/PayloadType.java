/*
 * The three kinds of payload a builder can produce: list, map or string.
 */
package com.apptimize;

public enum PayloadType {
    LIST, MAP, STRING
}
