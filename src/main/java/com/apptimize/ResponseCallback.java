/*
 * Routes the outcome of a JSON request to a SessionController. Each of the four outcomes follows
 * the same order: record a statistic, store the matching FetchResult in the shared
 * AtomicReference, let the controller handle the outcome, then call finishRequest last. Only
 * failure calls recordFailure; success, cancellation and error all call recordCompletion.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class ResponseCallback implements ResponseHandler<JSONObject> {
    /**
     * Shared with whoever created this callback, who can read the FetchResult after a handler has
     * run.
     */
    final AtomicReference result;
    /**
     * Passed on to handleResponse, and only on success.
     */
    final String urlsHash;
    final SessionController controller;

    ResponseCallback(SessionController controller, AtomicReference result, String urlsHash) {
        this.controller = controller;
        this.result = result;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection httpResponse) {
        this.controller.recordCompletion();
        this.result.set(FetchResult.SUCCESS);
        this.controller.handleResponse(response, httpResponse, this.urlsHash);
        this.controller.finishRequest();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        this.controller.recordFailure();
        this.result.set(FetchResult.FAILURE);
        this.controller.handleFailureResponse(connection);
        this.controller.finishRequest();
    }

    @Override
    public void onCancelled() {
        this.controller.recordCompletion();
        this.result.set(FetchResult.CANCELLED);
        this.controller.handleCancelled();
        this.controller.finishRequest();
    }

    @Override
    public void onError() {
        this.controller.recordCompletion();
        this.result.set(FetchResult.ERROR);
        this.controller.handleError();
        this.controller.finishRequest();
    }
}
