/*
 * Checked exception carrying only a message, raised when evaluation fails.
 */
package com.apptimize;

// A condition or state could not be evaluated
public class EvaluationException extends Exception {
    public EvaluationException(String message) {
        super(message);
    }
}
