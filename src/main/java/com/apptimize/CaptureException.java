/*
 * Checked exception carrying a message and the underlying cause.
 */
package com.apptimize;

// A screen shot could not be encoded; the capture is tried again.
class CaptureException extends Exception {
    CaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
