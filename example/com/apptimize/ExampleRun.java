/*
 * Drives ExampleActivity end to end under Robolectric. It starts a ServerStandIn and has it serve
 * metadata for the activity's app key, then launches the activity pointed at that server. It waits
 * for the served greeting to reach the label, clicks checkout and waits until the server has
 * received an upload.
 */
package com.apptimize;

import android.content.Intent;

import com.apptimize.example.ExampleActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStandIn;

/** Runs the example host under Robolectric against the stand-in: mvn -B -q test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        try (ServerStandIn server = SdkTestSupport.startStandIn()) {
            // The metadata is stored under ExampleActivity.APP_KEY because setup asks for the
            // server URL plus "/metadata/" plus the app key it was given.
            server.putMetadata(ExampleActivity.APP_KEY, SdkTestSupport.metadata(server, 1001, "greeting-test", 2002, "Warm",
                    Collections.<String, Object>singletonMap("greeting", "Welcome back")).toString());
            SdkTestSupport.installService(RuntimeEnvironment.getApplication());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_SERVER, server.url());
            // setup() drives create, start and resume, so onCreate has already called
            // Apptimize.setup when get() returns.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            // The label only changes when the activity's processed listener rewrites it, so a text
            // other than "Hello" shows that the served metadata has been applied.
            SdkTestSupport.waitFor(() -> !"Hello".contentEquals(activity.label.getText()));
            // The click tracks "checkout" and calls sendResults, which uploads on a background
            // pool; hence the second wait.
            activity.checkout.performClick();
            SdkTestSupport.waitFor(() -> !server.uploads.isEmpty());
            System.out.println("uploaded: " + server.uploads.size() + " result upload(s) received by the stand-in");
            SdkTestSupport.reset();
        }
    }
}
