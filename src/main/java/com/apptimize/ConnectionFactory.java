/*
 * Creates a new DefaultHttpConnection on each call from the given URI, request parameters and
 * header pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class ConnectionFactory implements HttpConnectionFactory {
    final RequestManager owner;

    ConnectionFactory(RequestManager owner) {
        this.owner = owner;
    }

    @Override
    public HttpConnection createConnection(URI uri, RequestParams params, List<Pair<String, String>> headers) {
        return new DefaultHttpConnection(uri, params, headers);
    }
}
