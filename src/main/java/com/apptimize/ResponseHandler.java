/*
 * For each fetch, RequestManager calls exactly one of these four methods, chosen by the outcome.
 */
package com.apptimize;

import java.net.HttpURLConnection;

// Receives the outcome of an HTTP request.
interface ResponseHandler<T> {
    void onSuccess(T response, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);

    void onCancelled();

    void onError();
}
