/*
 * Runs the SDK end to end against ServerStandIn and checks what each stage produces. Each test
 * builds a metadata document from small JSON node helpers, serves it, and sets the SDK up through
 * start. It then switches users, re-downloads or re-evaluates, and checks variable values,
 * enrollment events and test info. The listeners registered in start write formatted lines into
 * events, count processing passes in processed, and collect every metadata state set in flags. The
 * helpers become, sync and reevaluate wait on those records, so each assertion sees the result of
 * the SDK's background work. The last two tests exercise the bucket range rules and the
 * three-valued condition logic directly.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

/** Experiments end to end: metadata applied, users bucketed and enrolled, values read, runs and info reported. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    /**
     * Created lazily by doc, so every document in a test and its upload URL share one server; it
     * stays null in tests that never build a document.
     */
    private ServerStandIn server;
    /**
     * Thread-safe lists, because listener callbacks may arrive on another thread while the test
     * thread reads them; each entry is a formatted line such as "run t1/A true" that the tests
     * compare verbatim.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every state set the SDK reported, in order; sync scans only the entries added after it
     * started.
     */
    private final List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> flags = new CopyOnWriteArrayList<>();
    /**
     * One per processing pass; callers record it before acting and then wait for it to grow, so
     * they never mistake an earlier pass for the one they caused.
     */
    private int processed;

    @After
    public void tearDown() throws Exception {
        // Resets the SDK before closing the server; the null check covers tests such as the
        // condition test that never call doc.
        SdkTestSupport.reset();
        if (server != null) server.close();
    }

    // --- metadata documents ---

    private static JSONObject value(String key, Object value) throws Exception {
        // A leaf node that sets key to value for every user whose path through the document
        // reaches it.
        return new JSONObject().put("type", "value").put("key", key).put("value", value);
    }

    /** One variant of a test: a test node whose children are the variant's values. */
    private static JSONObject test(long testId, String name, long variantId, String variant, int phase, JSONObject... values) throws Exception {
        // The phase travels to the SDK as it is; a later test raises it from 1 to 2 and expects
        // the next run to count as a first run again.
        return new JSONObject().put("type", "test").put("testId", testId).put("testName", name).put("variantId", variantId)
                .put("variantName", variant).put("phase", phase).put("children", new JSONArray(Arrays.asList(values)));
    }

    /** An allocation: its children apply to users whose bucket is in [from, to). */
    private static JSONObject group(long from, long to, JSONObject... children) throws Exception {
        // Holds a single [from, to) pair, so group(0, 0, ...) has an empty range that no bucket
        // falls in; its children are reached only through manual enrollment.
        return new JSONObject().put("type", "group").put("ranges", new JSONArray().put(new JSONArray().put(from).put(to)))
                .put("children", new JSONArray(Arrays.asList(children)));
    }

    /**
     * Only a document with a higher version replaces the applied one, and uploadUrls sends results
     * to the server's /results path; the first call also starts the server.
     */
    private JSONObject doc(int version, JSONObject... nodes) throws Exception {
        if (server == null) server = SdkTestSupport.startStandIn();
        return new JSONObject().put("version", version).put("uploadUrls", new JSONArray().put(server.url() + "/results"))
                .put("nodes", new JSONArray(Arrays.asList(nodes)));
    }

    /** The bucketing rule, written out: SHA-1 of "appKey:userId", first 4 bytes big-endian, mod 1000. */
    private static long bucket(String user) throws Exception {
        // The hash input uses "key1", the same app key that start passes to setup, so the buckets
        // computed here match the SDK's.
        byte[] h = MessageDigest.getInstance("SHA-1").digest(("key1:" + user).getBytes(StandardCharsets.UTF_8));
        // Masking each byte with 0xffL makes it unsigned, so the 32-bit value is never negative
        // and the result lies in 0..999; for example, bytes 00 00 03 E9 give 1001, which is bucket
        // 1.
        return (((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16) | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL)) % 1000;
    }

    /**
     * Tries user0, user1, and so on, and returns the first whose bucket lies in [from, to); for an
     * empty range it never returns, so callers always pass from < to.
     */
    private static String userIn(long from, long to) throws Exception {
        for (int i = 0; ; i++) {
            long b = bucket("user" + i);
            if (b >= from && b < to) return "user" + i;
        }
    }

    /** Listens to everything, serves the document and sets the SDK up; returns once the document was processed. */
    private DataStore start(JSONObject doc) throws Exception {
        // The document is served before setup, so the SDK's first download already gets it.
        server.putMetadata("key1", doc.toString());
        // The " OFF MAIN" suffix marks a callback that did not run on the main looper, which makes
        // any exact event comparison fail.
        Apptimize.setOnExperimentRunListener((name, variant, first) -> events.add("run " + name + "/" + variant + " " + first
                + (Looper.myLooper() == Looper.getMainLooper() ? "" : " OFF MAIN")));
        Apptimize.setOnTestRunListener((info, first) -> events.add("testrun " + info.getTestName() + "/" + info.getEnrolledVariantName() + " " + first
                + (Looper.myLooper() == Looper.getMainLooper() ? "" : " OFF MAIN")));
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                events.add("enrolled " + info.getTestName() + "/" + info.getEnrolledVariantName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                events.add("unenrolled " + info.getTestName() + "/" + info.getEnrolledVariantName() + " " + reason);
            }
        });
        // start waits on this counter, and so do become, sync and reevaluate.
        Apptimize.addOnExperimentsProcessedListener(() -> processed++);
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> f) {
                flags.add(f);
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefresh) {
            }
        });
        // The app key must match the one used in putMetadata and bucket, or the SDK fetches
        // nothing and the users land in different buckets.
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // Returns only after the first processing pass, so the caller can read values at once.
        SdkTestSupport.waitFor(() -> processed > 0);
        return store;
    }

    /** Makes the user this customer and waits until the document was processed for them. */
    private void become(String user) throws Exception {
        // The count is taken before the change, so the wait below needs a new pass rather than the
        // one that already ran.
        int before = processed;
        Apptimize.setCustomerUserId(user);
        SdkTestSupport.waitFor(() -> processed > before);
        // The drain runs after the pass so that callbacks from that pass have landed in events
        // before the caller checks them.
        SdkTestSupport.drain();
    }

    /** Downloads the served document again and waits until the download is over and its result handled (and processed). */
    private void sync(boolean applies) throws Exception {
        // Both positions are recorded before the request, so the wait judges only the states and
        // passes caused by this sync.
        int before = flags.size();
        int done = processed;
        SessionController.getInstance().requestSync();
        // the download started (REFRESHING) and ended (a later state without it): its result is queued on the serial queue
        SdkTestSupport.waitFor(() -> {
            // The last entry is excluded because a REFRESHING state that is still the newest means
            // the download is running; for example, with before = 3, a REFRESHING set at index 3
            // and a non-refreshing set at index 4 make the wait succeed.
            for (int i = before; i < flags.size() - 1; i++) {
                if (flags.get(i).contains(Apptimize.ApptimizeMetadataStateFlags.REFRESHING)) {
                    return !flags.get(flags.size() - 1).contains(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
                }
            }
            return false;
        });
        SdkTestSupport.drain();
        // A stale document triggers no processing, so waiting for a pass would time out; callers
        // pass false in that case.
        if (applies) SdkTestSupport.waitFor(() -> processed > done);
    }

    private void reevaluate() throws Exception {
        int before = processed;
        // Setting an attribute triggers a new processing pass; the value differs on every call
        // because processed keeps rising.
        Apptimize.setUserAttribute("visits", processed);
        SdkTestSupport.waitFor(() -> processed > before);
        SdkTestSupport.drain();
    }

    private static String color() {
        // Reading a test's variable is what produces the run events and marks participation, as
        // the later tests check after calling this.
        return ApptimizeVar.createString("color", "gray").value();
    }

    // --- one test per job ---

    @Test
    public void metadataIsAppliedAndOnlyANewerDocumentReplacesIt() throws Exception {
        // t2 sits outside any group, so every user gets its value.
        start(doc(2, test(12, "t2", 121, "v", 1, value("color", "two"))));
        assertEquals("two", color());
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> now = Apptimize.getMetadataState();
        assertTrue(now.toString(), now.containsAll(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE, Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE)));
        assertFalse(now.contains(Apptimize.ApptimizeMetadataStateFlags.REFRESHING));
        // The current state must also have reached the state listener, not only getMetadataState.
        assertTrue(flags.toString(), flags.contains(now));

        server.putMetadata("key1", doc(3, test(12, "t2", 121, "v", 1, value("color", "three"))).toString());
        sync(true);
        // The download must have shown a REFRESHING state at some point.
        assertTrue(flags.stream().anyMatch(f -> f.contains(Apptimize.ApptimizeMetadataStateFlags.REFRESHING)));
        assertEquals("three", color());

        // a stale document (lower version) changes nothing, not even at the next re-evaluation
        server.putMetadata("key1", doc(1, test(12, "t2", 121, "v", 1, value("color", "one"))).toString());
        // No processing pass is expected, because the document's version 1 is below the applied
        // version 3.
        sync(false);
        assertEquals("three", color());
        // Re-evaluation reprocesses the kept version 3 document, so the stale one stays ignored.
        reevaluate();
        assertEquals("three", color());
    }

    @Test
    public void usersAreBucketedAndEnrollmentChangesAreReported() throws Exception {
        // a falls in the lower half, which gets variant A, and b falls in the upper half, which
        // gets variant B.
        String a = userIn(0, 500);
        String b = userIn(500, 1000);
        start(doc(1, group(0, 500, test(11, "t1", 111, "A", 1, value("color", "red"))),
                group(500, 1000, test(11, "t1", 112, "B", 1, value("color", "blue"))),
                test(13, "t3", 131, "only", 1, group(0, 0, value("t3var", "forced"))))); // nobody, unless enrolled by hand
        // The events cleared after this are the ones under test; the initial enrollment is not
        // checked.
        become(a);
        assertEquals("red", color());
        events.clear();

        become(b);
        // The order is checked exactly: the old variant is unenrolled, with the user change as the
        // reason, before the new one is enrolled.
        assertEquals(Arrays.asList("unenrolled t1/A CUSTOMER_USER_ID_CHANGED", "enrolled t1/B"), events);
        assertEquals("blue", color());
        // t3 is missing because its only values sit under an empty range.
        assertEquals(Collections.singleton("t1"), Apptimize.getTestInfo().keySet());
        events.clear();

        // manual enrollment puts the user in a test nobody is allocated to, and takes them out again
        Apptimize.enrollInTest(99); // no such test: nothing changes
        // The drain gives any effect of the unknown id time to show before the real enrollment is
        // checked.
        SdkTestSupport.drain();
        Apptimize.enrollInTest(13);
        SdkTestSupport.waitFor(() -> events.contains("enrolled t3/only"));
        // The manual enrollment reaches values under group(0, 0), which no bucket can reach.
        assertEquals("forced", ApptimizeVar.createString("t3var", "none").value());
        assertEquals(new HashSet<>(Arrays.asList("t1", "t3")), Apptimize.getTestInfo().keySet());
        Apptimize.unenrollFromTest(13);
        SdkTestSupport.waitFor(() -> events.contains("unenrolled t3/only VARIANT_CHANGED"));
        assertEquals("none", ApptimizeVar.createString("t3var", "none").value());
        // The wait needs a second occurrence of the unenroll line, one from unenrollFromTest and
        // one from unenrollFromAllTests, which lastIndexOf beyond indexOf proves.
        Apptimize.enrollInTest(13);
        Apptimize.unenrollFromAllTests();
        SdkTestSupport.waitFor(() -> events.lastIndexOf("unenrolled t3/only VARIANT_CHANGED") > events.indexOf("unenrolled t3/only VARIANT_CHANGED"));
        // The test expects unenrollFromAllTests to leave the allocated t1 in place: the value
        // stays blue and no t1 enroll or unenroll line appears.
        assertEquals("blue", color());
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains("t1/") && e.contains("rolled")));
    }

    @Test
    public void valuesComeFromTheAssignedVariantAndRunsAreReportedOnceFirst() throws Exception {
        // a gets variant A, so it reads red, 7 and 2.
        String a = userIn(0, 500);
        // t2 has no group, so everyone is in it; the last node is a bare variant whose banner
        // value belongs to no test.
        start(doc(1, group(0, 500, test(11, "t1", 111, "A", 1, value("color", "red"), value("size", 7), value("ratio", 2))),
                group(500, 1000, test(11, "t1", 112, "B", 1, value("color", "blue"), value("size", 9), value("ratio", 3))),
                test(12, "t2", 121, "blockB", 1, value("t2", "blockB"), value("newCheckout", true)),
                new JSONObject().put("type", "variant").put("id", 5).put("name", "iu").put("children", new JSONArray().put(value("banner", "sale")))));
        become(a);
        events.clear();

        assertEquals("red", color());
        assertEquals(Integer.valueOf(7), ApptimizeVar.createInteger("size", 0).value());
        assertEquals(Double.valueOf(2), ApptimizeVar.createDouble("ratio", 0.5).value());
        assertEquals("nobody", ApptimizeVar.createString("unknownName", "nobody").value());
        // newCheckout is on because t2's values set it to true.
        assertTrue(Apptimize.isFeatureFlagOn("newCheckout"));
        assertFalse(Apptimize.isFeatureFlagOn("unknownFlag"));
        List<String> ran = new CopyOnWriteArrayList<>();
        Map<String, Runnable> blocks = new HashMap<>();
        blocks.put("blockA", () -> ran.add("A"));
        blocks.put("blockB", () -> ran.add("B"));
        // runTest runs the block whose key equals the enrolled variant name "blockB"; the unknown
        // test runs the baseline, which gives ["B", "baseline"].
        Apptimize.runTest("t2", () -> ran.add("baseline"), blocks);
        Apptimize.runTest("unknownTest", () -> ran.add("baseline"), blocks);
        assertEquals(Arrays.asList("B", "baseline"), ran);
        assertEquals("sale", ApptimizeVar.createString("banner", "none").value()); // a value outside any test: no run
        // The two listeners' order is not fixed, so the events are compared as a set; the size
        // check then rules out duplicates.
        SdkTestSupport.waitFor(() -> events.size() >= 4);
        SdkTestSupport.drain();
        assertEquals(new HashSet<>(Arrays.asList("run t1/A true", "testrun t1/A YES", "run t2/blockB true", "testrun t2/blockB YES")),
                new HashSet<>(events));
        assertEquals(4, events.size());
        assertTrue(Apptimize.getTestInfo().get("t1").userHasParticipated());

        events.clear();
        // t1 is read again after re-evaluation, so its run is reported with false and NO; t2 is
        // not read, so it reports nothing.
        reevaluate();
        color();
        SdkTestSupport.waitFor(() -> events.size() >= 2);
        assertEquals(Arrays.asList("run t1/A false", "testrun t1/A NO"), events);

        // a new phase of the test counts as a first run again
        events.clear();
        // Version 2 drops t2 entirely and raises t1's phase from 1 to 2.
        server.putMetadata("key1", doc(2, group(0, 500, test(11, "t1", 111, "A", 2, value("color", "red")))).toString());
        sync(true);
        color();
        SdkTestSupport.waitFor(() -> events.size() >= 3);
        // t2 is unenrolled with VARIANT_CHANGED because it disappeared from the document, and the
        // new phase makes t1's run first again.
        assertEquals(Arrays.asList("unenrolled t2/blockB VARIANT_CHANGED", "run t1/A true", "testrun t1/A YES"), events);
    }

    @Test
    public void infoDescribesWhatWasApplied() throws Exception {
        // b gets variant B of t1.
        String b = userIn(500, 1000);
        JSONObject doc = doc(1, group(0, 500, test(11, "t1", 111, "A", 1, value("color", "red"))),
                group(500, 1000, test(11, "t1", 112, "B", 1, value("color", "blue"))),
                group(0, 0, test(13, "t3", 131, "only", 1)),
                new JSONObject().put("type", "variant").put("id", 5).put("name", "iu").put("children", new JSONArray().put(value("banner", "sale"))));
        JSONArray sale = new JSONArray().put(new JSONObject().put("key", "banner").put("value", "sale"));
        // Two entries carry the banner value "sale" that the bare variant applies, and notApplied
        // carries "other"; only the first two are expected to be reported.
        doc.put("instantUpdates", new JSONArray()
                .put(new JSONObject().put("name", "saleUpdate").put("id", 77).put("values", sale))
                .put(new JSONObject().put("name", "saleWinner").put("winner", true).put("id", 88).put("variantId", 881).put("variantName", "won").put("values", sale))
                .put(new JSONObject().put("name", "notApplied").put("id", 99).put("values", new JSONArray().put(new JSONObject().put("key", "banner").put("value", "other")))));
        doc.put("features", new JSONArray().put(new JSONObject().put("item", new JSONObject().put("name", "promo"))));
        DataStore store = start(doc);
        become(b);

        ApptimizeTestInfo info = Apptimize.getTestInfo().get("t1");
        assertEquals(Collections.singleton("t1"), Apptimize.getTestInfo().keySet());
        assertEquals("B", info.getEnrolledVariantName());
        // Enrollment alone is not participation; the color read below marks it.
        assertFalse(info.userHasParticipated());
        color();
        assertTrue(Apptimize.getTestInfo().get("t1").userHasParticipated());

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> updates = Apptimize.getInstantUpdateOrWinnerInfo();
        assertEquals(new HashSet<>(Arrays.asList("saleUpdate", "saleWinner")), updates.keySet());
        assertEquals(UpdateKind.INSTANT_UPDATE, updates.get("saleUpdate").getType());
        assertEquals(Long.valueOf(77), updates.get("saleUpdate").getInstantUpdateId());
        assertEquals(UpdateKind.WINNER, updates.get("saleWinner").getType());
        assertEquals("won", updates.get("saleWinner").getWinningVariantName());
        // The winner entry reports no instant update id, although id 88 was given.
        assertNull(updates.get("saleWinner").getInstantUpdateId());

        assertEquals(new HashSet<>(Arrays.asList(11L, 13L)), store.getTestMetadata().keySet());
        // The feature's item object is expected back wrapped in a single ConfigNode.
        assertEquals(Collections.singletonList(new ConfigNode(new JSONObject().put("name", "promo"))), store.getActiveExperiments());
    }

    // --- rules ---

    @Test
    public void bucketRangesAreHalfOpenAndNestedRangesNeedTheirParent() throws Exception {
        // Keeping the bucket in 1..998 makes the below and above ranges non-empty; for example, b
        // = 400 gives at [400, 401), below [0, 400) and above [401, 1000).
        String a = userIn(1, 999);
        long b = bucket(a);
        // parentOut's inner range contains b but its parent [0, b) does not, so it must be
        // skipped, while nestedIn's parent covers everything.
        start(doc(1, group(b, b + 1, test(21, "at", 1, "v", 1)),
                group(0, b, test(22, "below", 2, "v", 1)),
                group(b + 1, 1000, test(23, "above", 3, "v", 1)),
                group(0, 1000, group(b, b + 1, test(24, "nestedIn", 4, "v", 1))),
                group(0, b, group(b, b + 1, test(25, "parentOut", 5, "v", 1))),
                test(26, "everyone", 6, "v", 1)));
        DataStore store = Apptimize.dataStore.get();
        become(a);
        assertEquals(new HashSet<>(Arrays.asList("at", "nestedIn", "everyone")), Apptimize.getTestInfo().keySet());

        // conditions see the app's user attributes through the store's evaluation context
        Condition gold = condition(Operator.EQUALS, new KeySelector("plan"), "gold");
        // plan is not set yet, so the condition is unknown (null) rather than false.
        assertNull(gold.evaluate(store.createEvaluationContext()));
        Apptimize.setUserAttribute("plan", "Gold");
        // "Gold" matches "gold" because strings compare ignoring case.
        assertEquals(Boolean.TRUE, gold.evaluate(store.createEvaluationContext()));
    }

    private static Condition condition(Operator op, Selector selector, Object value) throws Exception {
        // Condition is built through reflection with its value type taken from valueTypeFor(op)
        // and a null AppConfig.
        java.lang.reflect.Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, Selector.class, Operator.class, Object.class, AppConfig.class);
        c.setAccessible(true);
        return c.newInstance(Condition.valueTypeFor(op), selector, op, value, null);
    }

    @Test
    public void conditionOperatorsAndTheirUnknownResults() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("plan", "Gold");
        settings.put("age", 30);
        settings.put("count", "12");
        EvaluationContext ctx = new EvaluationContext(null, settings, settings, null, null, null, null, 1);
        KeySelector plan = new KeySelector("plan");
        KeySelector age = new KeySelector("age");
        KeySelector missing = new KeySelector("missing");
        Condition yes = condition(Operator.EQUALS, plan, "gold");
        Condition no = condition(Operator.GREATER_THAN, age, 40);
        Condition unknown = condition(Operator.EQUALS, missing, "x");

        // Each result is three-valued: TRUE, FALSE, or null for unknown.
        assertEquals(Boolean.TRUE, yes.evaluate(ctx));                                       // strings compare ignoring case
        assertEquals(Boolean.TRUE, condition(Operator.NOT_EQUALS, plan, "silver").evaluate(ctx));
        assertEquals(Boolean.FALSE, no.evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(Operator.LESS_THAN_OR_EQUAL, age, "30").evaluate(ctx)); // number given as text
        assertEquals(Boolean.TRUE, condition(Operator.GREATER_THAN, new KeySelector("count"), 11).evaluate(ctx)); // text holding a number
        assertEquals(Boolean.TRUE, condition(Operator.MATCHES_REGEX, plan, "g.*d").evaluate(ctx));
        assertNull(condition(Operator.MATCHES_REGEX, plan, "(").evaluate(ctx));                   // bad pattern: unknown
        assertNull(unknown.evaluate(ctx));                                                      // no value: unknown
        assertNull(condition(Operator.EQUALS, null, "x").evaluate(ctx));                        // no selector: unknown
        assertNull(condition(Operator.UNKNOWN, plan, "gold").evaluate(ctx));                    // unknown operator
        assertEquals(Boolean.TRUE, condition(Operator.IN_LIST, plan, Arrays.asList("Silver", "Gold")).evaluate(ctx));
        assertEquals(Boolean.FALSE, condition(Operator.NOT_IN_LIST, plan, Arrays.asList("Silver", "Gold")).evaluate(ctx));
        assertNull(condition(Operator.IN_LIST, plan, Arrays.asList("Silver", null)).evaluate(ctx)); // no match, unknown entry
        assertEquals(Boolean.TRUE, condition(Operator.IN_LIST, plan, Arrays.asList(null, "gold")).evaluate(ctx));

        // logic over three-valued results
        assertNull(condition(Operator.AND, null, Arrays.asList(yes, unknown)).evaluate(ctx));
        assertEquals(Boolean.FALSE, condition(Operator.AND, null, Arrays.asList(unknown, no)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(Operator.OR, null, Arrays.asList(unknown, yes)).evaluate(ctx));
        assertNull(condition(Operator.OR, null, Arrays.asList(no, unknown)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(Operator.NOT, null, Collections.singletonList(no)).evaluate(ctx));
        assertNull(condition(Operator.NOT, null, Collections.singletonList(unknown)).evaluate(ctx));
        assertNull(condition(Operator.NOT, null, Arrays.asList(yes, no)).evaluate(ctx));          // NOT takes exactly one
        assertEquals(Boolean.TRUE, condition(Operator.IS_UNDEFINED, null, Collections.singletonList(unknown)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(Operator.IS_DEFINED, null, Collections.singletonList(no)).evaluate(ctx));
        // An empty AND is unknown, not true.
        assertNull(condition(Operator.AND, null, Collections.emptyList()).evaluate(ctx));
    }
}
