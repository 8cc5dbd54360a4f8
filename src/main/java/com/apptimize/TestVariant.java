/*
 * Describes one test variant in the config tree and converts it to and from JSON for storage.
 * Visitors see its operations followed by the mutable nodes list, which others fill after
 * construction. toJson keeps only JSON-backed operations, and fromJson turns every stored
 * operation back into a JsonBackedOperation. A round trip therefore keeps the raw operation JSON
 * but not other operation types.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of a test, as a node of the config tree: the test and variant it stands for and its operations.
 */
public class TestVariant implements ConditionNode {
    /**
     * The test id as a decimal string, so test 7 gives "7"; it is not the variant id that getKey
     * returns.
     */
    public final String key;
    private final long testId;
    private final String testName;
    private final String testType;
    private final long variantId;
    private final String variantName;
    private final Long groupId;
    private final int phase;
    private final Long startTime;
    /**
     * Copied and made unmodifiable in the constructor, so later changes to the caller's list do
     * not show up here.
     */
    private final List<BaseOperation> operations;
    // The nodes nested in the variant (its values, features...), walked after its operations
    final List<ConditionNode> nodes = new ArrayList<>();

    public TestVariant(long testId, String testName, String testType, long variantId, String variantName, Long groupId, int phase, Long startTime, List<BaseOperation> operations) {
        this.key = String.valueOf(testId);
        this.testId = testId;
        this.testName = testName;
        this.testType = testType;
        this.variantId = variantId;
        this.variantName = variantName;
        this.groupId = groupId;
        this.phase = phase;
        this.startTime = startTime;
        this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // A fresh list on each call, with operations first and then nodes, so callers may modify
        // it without touching the variant.
        List<ConditionNode> children = new ArrayList<ConditionNode>(operations);
        children.addAll(nodes);
        return children;
    }

    // The test id: variants are looked up and enrolled per test.
    public long getId() {
        return testId;
    }

    public Long getTestId() {
        return testId;
    }

    // Identifies the variant among uploaded items.
    public long getKey() {
        return variantId;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestType() {
        return testType;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public Long getGroupId() {
        return groupId;
    }

    public int getPhase() {
        return phase;
    }

    public Long getStartTime() {
        return startTime;
    }

    public List<BaseOperation> getOperations() {
        return operations;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("testId", testId);
        json.put("testName", testName);
        json.put("testType", testType);
        json.put("variantId", variantId);
        json.put("variantName", variantName);
        // org.json drops a key whose value is null, so a null groupId, startTime or name is left
        // out and fromJson reads it back as null.
        json.put("groupId", groupId);
        json.put("phase", phase);
        json.put("startTime", startTime);
        JSONArray ops = new JSONArray();
        for (BaseOperation operation : operations) {
            // Other operation types have no JSON form here and are left out.
            if (operation instanceof JsonBackedOperation) {
                ops.put(((JsonBackedOperation) operation).json);
            }
        }
        json.put("operations", ops);
        return json;
    }

    // Operations come back as raw JSON operations.
    public static TestVariant fromJson(JSONObject json, AppConfig context) throws JSONException {
        List<BaseOperation> operations = new ArrayList<>();
        JSONArray ops = json.optJSONArray("operations");
        if (ops != null) {
            for (int i = 0; i < ops.length(); i++) {
                // Each entry becomes a JsonBackedOperation over the stored object, with null as
                // its second argument.
                operations.add(new JsonBackedOperation(ops.getJSONObject(i), null));
            }
        }
        // Only testId and variantId are required, since getLong throws otherwise; a missing phase
        // becomes -1. Example: {"testId":7,"variantId":12} gives key "7", phase -1, null group and
        // start time, and no operations.
        return new TestVariant(json.getLong("testId"), json.optString("testName", null), json.optString("testType", null),
                json.getLong("variantId"), json.optString("variantName", null),
                json.has("groupId") ? Long.valueOf(json.getLong("groupId")) : null, json.optInt("phase", -1),
                json.has("startTime") ? Long.valueOf(json.getLong("startTime")) : null, operations);
    }
}
