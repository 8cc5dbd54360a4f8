/*
 * Shows how an app uses the SDK. It builds a label that shows a dynamic string variable and a
 * button that tracks a goal and asks for an upload. It registers run and processed listeners and
 * calls setup with the server URL, and the dashboard endpoint if any, taken from the launching
 * intent. When experiments are processed, the listener prints the test info and rewrites the label
 * from the variable.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;

import java.util.Map;

/**
 * Example host: sets the SDK up against the server given in the intent (the stand-in) and, when one is given, the
 * live dashboard's endpoint (its stand-in); shows a dynamic variable
 * and tracks a goal when its button is clicked. Each step is printed.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra keys read in onCreate; a missing extra reads as null.
     */
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_DASHBOARD = "dashboard";
    /**
     * Sent to Apptimize.setup, so it is also the last path segment of the metadata URL.
     */
    public static final String APP_KEY = "example-key";

    /**
     * "Hello" is the value the test waits to see replaced.
     */
    private final ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "Hello");
    public TextView label;
    public Button checkout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        label = new TextView(this);
        // Read before setup has run, so this shows whatever the variable gives without a data
        // store.
        label.setText(greeting.value());
        checkout = new Button(this);
        checkout.setText("Checkout");
        checkout.setOnClickListener(v -> {
            Apptimize.track("checkout");
            System.out.println("event tracked: checkout");
            // The event is recorded first; sendResults then uploads it off the main thread.
            Apptimize.sendResults();
        });
        layout.addView(label);
        layout.addView(checkout);
        setContentView(layout);

        // Both listeners are registered before setup. Apptimize keeps them in static fields, so
        // they still reach the data store once it exists.
        Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) ->
                System.out.println("experiment run: " + experiment + " / " + variant + (firstRun ? " (first run)" : "")));
        Apptimize.addOnExperimentsProcessedListener(() -> {
            Map<String, ApptimizeTestInfo> tests = Apptimize.getTestInfo();
            // getTestInfo is null until the data store is set, and empty when no test is enrolled;
            // either way the label is left unchanged.
            if (tests == null || tests.isEmpty()) return;
            for (ApptimizeTestInfo info : tests.values()) {
                System.out.println("experiment received: " + info.getTestName() + " (id " + info.getTestId() + ")");
                System.out.println("variant assigned: " + info.getEnrolledVariantName());
            }
            // Reading the variable again after processing picks up the variant's value, for
            // example "Welcome back" in ExampleRun.
            label.setText(greeting.value());
            System.out.println("value read: greeting = " + label.getText());
        });
        // Called last so that the listeners above are in place before any result can arrive.
        Apptimize.setup(getApplication(), APP_KEY, new ApptimizeOptions().setServerUrl(getIntent().getStringExtra(EXTRA_SERVER))
                .setDashboardEndpoint(getIntent().getStringExtra(EXTRA_DASHBOARD)));
    }
}
