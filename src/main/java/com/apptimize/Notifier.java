/*
 * Runs a daemon thread that turns queued participation reports into broadcasts delivered only to
 * this app's package. createReport() builds the JSON for a test, adding the variant fields only in
 * variant form. publish() adds a set of reports to an unbounded queue, and run() takes them one at
 * a time in queue order, sending each as a string extra.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/** Broadcasts participation reports to the app's own receivers, in order, on its own thread. */
class Notifier extends Thread {
    static final String ACTION_PARTICIPATION = "com.apptimize.PARTICIPATION";
    static final String EXTRA_REPORT = "report";

    final DataStore dataStore;
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    Notifier(DataStore dataStore) {
        super("ParticipationNotifier");
        setDaemon(true);
        this.dataStore = dataStore;
    }

    /** A report of a test run; the variant form names the variant, the test form only the test. */
    static JSONObject createReport(ApptimizeTestInfo info, boolean variantForm) {
        JSONObject report = new JSONObject();
        try {
            report.put("testId", info.getTestId()).put("testName", info.getTestName());
            if (variantForm) {
                report.put("variantId", info.getEnrolledVariantId()).put("variantName", info.getEnrolledVariantName());
            }
        } catch (JSONException e) {
            // On a JSON failure the partly filled report is still returned.
            Logger.logErrorThrowable(DataStore.TAG, "Report failed", e);
        }
        return report;
    }

    void publish(Set reports) {
        queue.addAll(reports);
    }

    @Override
    public void run() {
        Context context = dataStore.appContext;
        // stopped is checked only between reports; a thread waiting in take() ends only when
        // interrupted or when a report arrives.
        while (!dataStore.stopped) {
            try {
                Object report = queue.take();
                // setPackage keeps delivery inside this app, and the report travels as its
                // toString() form.
                context.sendBroadcast(new Intent(ACTION_PARTICIPATION)
                        .setPackage(context.getPackageName())
                        .putExtra(EXTRA_REPORT, report.toString()));
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A failing broadcast is logged and skipped, so the thread keeps serving later
                // reports.
                Logger.logErrorThrowable(DataStore.TAG, "Report broadcast failed", e);
            }
        }
    }
}
