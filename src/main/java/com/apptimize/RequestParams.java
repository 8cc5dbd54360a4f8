/*
 * Immutable settings passed to the connection factory with each request: the HTTP method name,
 * plus the connect and read timeouts in milliseconds.
 */
package com.apptimize;

// Method and timeouts of an HTTP request.
class RequestParams {
    final String method;
    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    RequestParams(String method, int connectTimeoutMillis, int readTimeoutMillis) {
        this.method = method;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }
}
