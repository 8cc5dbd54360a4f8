/*
 * Each ResponseHandler outcome calls three methods on the task's session controller: a record
 * step, the matching handler, then finishRequest. Only failure is recorded with recordFailure;
 * success, cancellation and error all go through recordCompletion.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

// Forwards the outcome of one metadata URL fetch to the session controller.
class FetchCallback implements ResponseHandler<JSONObject> {
    final UrlFetchTask task;

    FetchCallback(UrlFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        task.sessionController.recordCompletion();
        // The task's urlsHash travels with the response into handleResponse.
        task.sessionController.handleResponse(response, connection, task.urlsHash);
        // finishRequest comes last on every path, after the outcome has been handled.
        task.sessionController.finishRequest();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        task.sessionController.recordFailure();
        task.sessionController.handleFailureResponse(connection);
        task.sessionController.finishRequest();
    }

    @Override
    public void onCancelled() {
        task.sessionController.recordCompletion();
        task.sessionController.handleCancelled();
        task.sessionController.finishRequest();
    }

    @Override
    public void onError() {
        task.sessionController.recordCompletion();
        task.sessionController.handleError();
        task.sessionController.finishRequest();
    }
}
