/*
 * Opens an HttpURLConnection to one URI with the method and timeouts from RequestParams and the
 * given headers, with caching turned off, and sends the request before returning.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

// HTTP request over java.net.HttpURLConnection.
class DefaultHttpConnection implements HttpConnection {
    private final URI uri;
    private final RequestParams params;
    private final List<Pair<String, String>> headers;

    DefaultHttpConnection(URI uri, RequestParams params, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.params = params;
        this.headers = headers;
    }

    @Override
    public HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(params.method);
        connection.setConnectTimeout(params.connectTimeoutMillis);
        connection.setReadTimeout(params.readTimeoutMillis);
        connection.setUseCaches(false);
        // setRequestProperty replaces an earlier value of the same name, so when header names
        // repeat, the last one wins.
        for (Pair<String, String> header : headers) {
            connection.setRequestProperty(header.first, header.second);
        }
        // getResponseCode sends the request and reads the response status. Connection and timeout
        // failures therefore come out of open as IOException, and the caller gets a connection
        // whose response is ready to read.
        connection.getResponseCode();
        return connection;
    }
}
