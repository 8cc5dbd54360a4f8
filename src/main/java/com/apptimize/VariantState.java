/*
 * Pairs a TestVariant with an Assignment, neither of which may be null, and converts the pair to
 * and from JSON. A new state comes either from a config with a fresh Assignment, or from swapping
 * in an updated config for the same variant id while keeping the existing assignment. refresh
 * tells the assignment whether the variant's operations are all ItemOperation instances.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a variant configuration together with its assignment.
 */
public class VariantState
{
    private static final String[] STRINGS = new String[5];

    static {
        for (int n = 0; n < STRINGS.length; n++) {
            STRINGS[n] = decode("");
        }
    }

    public final TestVariant variantConfig;
    public final Assignment assignment;

    /**
     * Both arguments are checked up front, so the public final fields are never null.
     */
    public VariantState(TestVariant config, Assignment assignment)
    {
        if (config == null || assignment == null) {
            throw new NullPointerException();
        }

        this.variantConfig = config;
        this.assignment = assignment;
    }

    public static VariantState fromConfig(TestVariant variantConfig)
    {
        return new VariantState(variantConfig, Assignment.create());
    }

    /**
     * variantState must be non-null. A differing id throws IllegalStateException, so an assignment
     * is never carried over to another variant; the old config is replaced and the assignment
     * kept.
     */
    public static VariantState withConfig(TestVariant config, VariantState variantState)
    {
        if (config.getId() != variantState.variantConfig.getId()) {
            throw new IllegalStateException(s(2));
        }

        return new VariantState(config, variantState.assignment);
    }

    /**
     * Assignment and config each come from a nested object, and a missing key throws JSONException
     * from getJSONObject. appConfig is passed through to TestVariant.fromJson.
     */
    public static VariantState fromJson(JSONObject json, AppConfig appConfig) throws JSONException
    {
        Assignment assignment = Assignment.fromJson(json.getJSONObject(s(0)));
        TestVariant variantConfig = TestVariant.fromJson(json.getJSONObject(s(1)), appConfig);
        return new VariantState(variantConfig, assignment);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(s(4), variantConfig.toJson());
        json.put(s(3), assignment.toJson());
        return json;
    }

    /**
     * When BuildConfig.loopFlag is zero, every operation is checked; for example, [Item, Item]
     * calls onItemOperationsOnly and returns, while [Item, Other] calls onOtherOperations. An
     * empty list counts as all items. When loopFlag is nonzero, only the first operation is
     * checked, and onOtherOperations also runs after onItemOperationsOnly.
     */
    void refresh()
    {
        int loopFlag = BuildConfig.loopFlag;
        boolean all_items = true;
        for (BaseOperation code : variantConfig.getOperations())
        {
            if (!(code instanceof ItemOperation))
            {
                all_items = false;
            }
            if (loopFlag != 0) break;
        }

        if (all_items) {
            assignment.onItemOperationsOnly();
            if (loopFlag == 0) return;
        }
        assignment.onOtherOperations();
    }


    private static String s(int n)
    {
        return STRINGS[n];
    }

    // XOR-decodes an embedded string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
