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
public class H4ScratchTest {
    static String doc0 = "{\"version\":1,\"nodes\":[{\"type\":\"group\",\"ranges\":[[0,1000]],\"children\":[{\"type\":\"test\",\"testId\":11,\"testName\":\"t1\",\"variantId\":111,\"variantName\":\"A\",\"phase\":1,\"children\":[{\"type\":\"value\",\"key\":\"color\",\"value\":\"red\"}]}]}]}";

    static String doc = "{\"version\":1,\"nodes\":["
      + "{\"type\":\"group\",\"ranges\":[[0,500]],\"children\":[{\"type\":\"test\",\"testId\":11,\"testName\":\"t1\",\"variantId\":111,\"variantName\":\"A\",\"phase\":1,\"children\":[{\"type\":\"value\",\"key\":\"color\",\"value\":\"red\"}]}]},"
      + "{\"type\":\"group\",\"ranges\":[[500,1000]],\"children\":[{\"type\":\"test\",\"testId\":11,\"testName\":\"t1\",\"variantId\":112,\"variantName\":\"B\",\"phase\":1,\"children\":[{\"type\":\"value\",\"key\":\"color\",\"value\":\"blue\"}]}]},"
      + "{\"type\":\"test\",\"testId\":12,\"testName\":\"t2\",\"variantId\":121,\"variantName\":\"blockB\",\"phase\":2,\"children\":[{\"type\":\"value\",\"key\":\"t2\",\"value\":\"blockB\"}]},"
      + "{\"type\":\"variant\",\"id\":5,\"name\":\"iu\",\"children\":[{\"type\":\"value\",\"key\":\"flag\",\"value\":true}]}"
      + "]}";

    static void idle() throws Exception { for (int i = 0; i < 5; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); } }

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/meta", ex -> { System.out.println("HIT " + ex.getRequestURI()); byte[] b = doc.getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/meta";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new android.content.ComponentName(RuntimeEnvironment.getApplication(), ApptimizeService.class), new android.os.Messenger(new android.os.Handler(Looper.getMainLooper())).getBinder());
        android.content.pm.ServiceInfo si = new android.content.pm.ServiceInfo();
        si.name = ApptimizeService.class.getName(); si.packageName = RuntimeEnvironment.getApplication().getPackageName();
        si.processName = RuntimeEnvironment.getApplication().getApplicationInfo().processName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(si);
        Initializer init = new Initializer(RuntimeEnvironment.getApplication(), "key1", Arrays.asList(url), false);
        final List<String> events = new ArrayList<>();
        Thread t = new Thread(() -> { try { new InitializerTask(init).run(); System.out.println("INIT DONE"); } catch (Throwable e) { e.printStackTrace(System.out); } });
        t.start(); t.join(10000);
        DataStore ds = Apptimize.dataStore.get();
        assertNotNull(ds);
        ds.addProcessedListener(() -> events.add("processed"));
        for (int i = 0; i < 50 && events.isEmpty(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("SC flags " + SessionController.getInstance().getStateFlags());
        System.out.println("EVENTS " + events + " flags " + ds.getMetadataStateFlags());
        System.out.println("SNAP " + ds.getSnapshot());
        if (ds.getSnapshot() != null) System.out.println("labels " + ds.getSnapshot().getLabelIds() + " all " + ds.getSnapshot().getAllValues() + " active " + ds.getSnapshot().getActiveValues() + " ids " + ds.getSnapshot().getTestIds());
        final List<String> ev = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.setOnExperimentRunListener((n, v, f) -> ev.add("run " + n + "/" + v + " " + f + " main=" + (Looper.myLooper() == Looper.getMainLooper())));
        Apptimize.setOnTestRunListener((info, f) -> ev.add("testrun " + info.getTestName() + "/" + info.getEnrolledVariantName() + " " + f));
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo i) { ev.add("enrolled " + i.getTestName() + "/" + i.getEnrolledVariantName()); }
            public void onUnenrolledInTest(ApptimizeTestInfo i, Apptimize.UnenrollmentReason r) { ev.add("unenrolled " + i.getTestName() + "/" + i.getEnrolledVariantName() + " " + r); }
        });
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "gray");
        ApptimizeVar<String> none = ApptimizeVar.createString("nope", "dflt");
        System.out.println("VALUE " + color.value() + " " + none.value() + " flag=" + Apptimize.isFeatureFlagOn("flag") + " flag2=" + Apptimize.isFeatureFlagOn("flag2"));
        Apptimize.runTest("t2", () -> ev.add("baseline"), Collections.singletonMap("blockB", (Runnable) () -> ev.add("blockB")));
        idle(); 
        System.out.println("VALUE2 " + color.value());
        idle();
        System.out.println("EV " + ev); ev.clear();
        System.out.println("INFO " + ds.getTestInfoMap() + " META " + ds.getTestMetadata() + " ACTIVE " + ds.getActiveExperiments() + " IU " + ds.getInstantUpdateMap());
        for (ApptimizeTestInfo i : ds.getTestInfoMap().values()) System.out.println("  " + i.getTestName() + " " + i.getEnrolledVariantName() + " part=" + i.userHasParticipated());
        Apptimize.setCustomerUserId("bob"); idle();
        System.out.println("AFTER bob EV " + ev + " color=" + color.value()); ev.clear();
        for (String u : new String[]{"u1","u2","u3","u4","u5"}) { Apptimize.setCustomerUserId(u); idle(); System.out.println(u + " color=" + color.value()); }
        idle(); ev.clear();
        System.out.println("before enroll labels " + ds.getSnapshot().getLabelIds());
        ds.enrollTest(99L); idle();
        System.out.println("after enroll labels " + ds.getSnapshot().getLabelIds() + " EV " + ev);
        server.stop(0);
    }
}
