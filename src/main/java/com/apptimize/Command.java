/*
 * Enum holding only the DEFAULT constant.
 */
package com.apptimize;

// How an operation is applied
public enum Command {
    DEFAULT
}
