package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class ResponseCallback implements ResponseHandler<JSONObject> {
    final AtomicReference success;
    final String urlsHash;
    final TestSyncManager controller;

    ResponseCallback(TestSyncManager controller, AtomicReference success, String urlsHash) {
        this.controller = controller;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection httpResponse) {
        this.controller.recordCompletion();
        this.success.set(ExperimentKind.SUCCESS);
        this.controller.handleResponse(response, httpResponse, this.urlsHash);
        this.controller.finishRequest();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        this.controller.recordFailure();
        this.success.set(ExperimentKind.FAILURE);
        this.controller.handleFailureResponse(connection);
        this.controller.finishRequest();
    }

    @Override
    public void onCancelled() {
        this.controller.recordCompletion();
        this.success.set(ExperimentKind.CANCELLED);
        this.controller.handleCancelled();
        this.controller.finishRequest();
    }

    @Override
    public void onError() {
        this.controller.recordCompletion();
        this.success.set(ExperimentKind.ERROR);
        this.controller.handleError();
        this.controller.finishRequest();
    }
}
