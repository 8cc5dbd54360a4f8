/*
 * Four outcomes, one for each ResponseHandler callback.
 */
package com.apptimize;

// Outcome of one metadata request, as stored by ResponseCallback.
enum FetchResult {
    SUCCESS,
    FAILURE,
    CANCELLED,
    ERROR
}
