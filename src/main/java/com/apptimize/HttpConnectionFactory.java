/*
 * Turns a URI, request parameters and header name-value pairs into an HttpConnection that has not
 * been sent yet.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

// Creates the connection for one HTTP request.
interface HttpConnectionFactory {
    HttpConnection createConnection(URI uri, RequestParams params, List<Pair<String, String>> headers);
}
