package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTrackersTest {
    static String doc = "{\"version\":1,\"trackers\":[\"\"],\"nodes\":[{\"type\":\"group\",\"ranges\":[[0,1000]],\"children\":[{\"type\":\"test\",\"testId\":11,\"testName\":\"t1\",\"variantId\":111,\"variantName\":\"A\",\"phase\":1,\"children\":[{\"type\":\"value\",\"key\":\"color\",\"value\":\"red\"}]}]}]}";

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/meta", ex -> { byte[] b = doc.getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/meta";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new android.content.ComponentName(RuntimeEnvironment.getApplication(), ApptimizeService.class), new android.os.Messenger(new android.os.Handler(Looper.getMainLooper())).getBinder());
        Apptimize.options = new ApptimizeOptions().setAutoPublish(true);
        Initializer init = new Initializer(RuntimeEnvironment.getApplication(), "key1", Arrays.asList(url), false);
        final List<String> events = new ArrayList<>();
        Thread t = new Thread(() -> { try { new InitializerTask(init).run(); System.out.println("INIT DONE"); } catch (Throwable e) { e.printStackTrace(System.out); } });
        t.start(); t.join(10000);
        DataStore ds = Apptimize.dataStore.get();
        java.lang.reflect.Field f = DataStore.class.getDeclaredField("experimentHandlers"); f.setAccessible(true);
        List<ExternalTracker> hs = (List<ExternalTracker>) f.get(ds);
        hs.add(new ExternalTracker() {
            public boolean isAvailable() { return true; }
            public String getName() { return ""; }
            public void trackEvent(String n, Map<String, String> p) { events.add("event " + n + " " + p); }
            public void trackMetrics(String n, String[] v) { events.add("metrics " + n + " " + Arrays.toString(v)); }
        });
        ds.addProcessedListener(() -> events.add("processed"));
        ds.setTestRunListener((info, first) -> events.add("run " + info.getTestName() + " " + first));
        for (int i = 0; i < 50 && !events.contains("processed"); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("SC flags " + SessionController.getInstance().getStateFlags() + " snap " + ds.getSnapshot());
        System.out.println("VALUE " + Apptimize.readValue("color"));
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("EVENTS " + events);
        server.stop(0);
    }
}
