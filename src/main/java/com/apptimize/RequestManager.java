/*
 * fetch queues a request on the executor, and perform runs it there. It sends Accept and an
 * optional If-None-Match header through the ConnectionFactory, then calls exactly one handler
 * method. A 200 response with a JSON object body goes to onSuccess and any other status to
 * onFailure. I/O, parse or URL errors go to onCancelled if the thread was interrupted, else to
 * onError. A rejected submission reports onCancelled at once.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

// Performs JSON GET requests on a background executor and reports each outcome to a ResponseHandler.
class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();
    private final HttpConnectionFactory connectionFactory = new ConnectionFactory(this);
    private final Executor executor;
    private final RequestParams params;

    RequestManager(Executor executor, RequestParams params) {
        this.executor = executor;
        this.params = params;
    }

    // etag: the entity tag of the copy already held (sent as If-None-Match), or empty for none.
    void fetch(final String url, final String etag, final ResponseHandler<JSONObject> handler) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    perform(url, etag, handler);
                }
            });
        } catch (RejectedExecutionException e) {
            // Runs on the calling thread, for example when the executor was shut down, so the
            // handler is called before fetch returns.
            handler.onCancelled();
        }
    }

    private void perform(String url, String etag, ResponseHandler<JSONObject> handler) {
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        // A null or empty tag sends no If-None-Match, which makes the request unconditional.
        if (etag != null && etag.length() > 0) {
            headers.add(Pair.create("If-None-Match", etag));
        }
        HttpURLConnection connection = null;
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, and the catch below
            // turns it into onError.
            connection = connectionFactory.createConnection(URI.create(url), params, headers).open();
            // Any non-200 code lands here, including 304 Not Modified for a matching tag. The
            // connection is handed to onFailure still open, so the handler can read its status and
            // headers.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                handler.onFailure(connection);
                return;
            }
            // The whole body is read into memory and decoded as UTF-8; a body that is not a JSON
            // object throws JSONException.
            JSONObject body = new JSONObject(readFully(connection.getInputStream()));
            handler.onSuccess(body, connection);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Logger.logWarningThrowable(TAG, "request failed: " + url, e);
            // Only the error path disconnects; on success or failure the open connection goes to
            // the handler.
            if (connection != null) {
                connection.disconnect();
            }
            // isInterrupted reads the flag without clearing it, so an interrupted worker reports
            // onCancelled rather than onError.
            if (Thread.currentThread().isInterrupted()) {
                handler.onCancelled();
            } else {
                handler.onError();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        // The stream is closed even when reading fails.
        try {
            return new String(ImageDownloader.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
