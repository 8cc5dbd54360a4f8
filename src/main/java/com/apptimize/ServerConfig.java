/*
 * The constructor reads every top-level field once. It turns condition arrays into Condition
 * objects and features into FeatureRules, and builds the instant updates and a tree of
 * ConditionNodes, recursively through node. The raw JSON is kept for toJson. Queries over the
 * tree, such as styles and variants, run a ChainedHandler visitor from the root through matches
 * and collect into a list or a reference. getVariant checks enrolledVariants before searching.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata document from the metadata server, parsed: the root of the node tree that evaluation walks.
 * JSON: {version, uploadUrls[], conditions[], attributes{name: conditions[]},
 * features[{conditions[], forceConditions[], item}], allowedEventTypes[], trackers[], instantUpdates[], nodes[]};
 * a node is {type: group|variant|test|event|style|marker|value|legacyValue, ...}.
 */
public class ServerConfig extends BaseConfig implements ConditionNode {
    private final JSONObject json;
    private final int version;
    private final List<String> uploadTargets;
    private final List<Condition> conditions;
    private final Map<String, List<Condition>> attributeRules;
    private final List<FeatureRule> featureRules;
    private final Set<TrackedEvent> allowedEventTypes;
    private final List<String> trackerNames;
    private final List<InstantUpdate> instantUpdates;
    private final List<ConditionNode> children;

    private ServerConfig(JSONObject json, AppConfig context) throws JSONException, EvaluationException {
        this.json = json;
        // A missing version reads as 0.
        this.version = json.optInt("version", 0);
        // strings and conditions turn absent arrays into empty lists, so these getters never
        // return null.
        this.uploadTargets = strings(json.optJSONArray("uploadUrls"));
        this.conditions = conditions(json.optJSONArray("conditions"), context);
        this.attributeRules = new HashMap<>();
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // getJSONArray is used here, so an attribute whose value is not an array fails the
                // whole parse with JSONException.
                attributeRules.put(name, conditions(attributes.getJSONArray(name), context));
            }
        }
        this.featureRules = new ArrayList<>();
        JSONArray features = json.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            // conditions and forceConditions may be absent and become empty lists, but item is
            // required and its absence throws.
            featureRules.add(new FeatureRule(conditions(f.optJSONArray("conditions"), context),
                    conditions(f.optJSONArray("forceConditions"), context), item(f.getJSONObject("item"))));
        }
        // Without allowedEventTypes, every TrackedEvent is allowed. With the key, only types whose
        // key appears are allowed, so an empty array allows none; unknown keys in the array are
        // ignored.
        this.allowedEventTypes = EnumSet.allOf(TrackedEvent.class);
        JSONArray allowed = json.optJSONArray("allowedEventTypes");
        if (allowed != null) {
            allowedEventTypes.clear();
            List<String> allowedKeys = strings(allowed);
            for (TrackedEvent type : TrackedEvent.values()) {
                if (allowedKeys.contains(type.getKey())) {
                    allowedEventTypes.add(type);
                }
            }
        }
        this.trackerNames = strings(json.optJSONArray("trackers"));
        this.instantUpdates = new ArrayList<>();
        JSONArray updates = json.optJSONArray("instantUpdates");
        for (int i = 0; updates != null && i < updates.length(); i++) {
            instantUpdates.add(InstantUpdate.fromJson(updates.getJSONObject(i), context));
        }
        // Nodes are parsed last; an unknown node type anywhere in the tree aborts construction
        // with EvaluationException.
        this.children = nodes(json.optJSONArray("nodes"), context);
    }

    public static ServerConfig fromJson(JSONObject json, AppConfig context) throws JSONException, EvaluationException {
        return new ServerConfig(json, context);
    }

    public JSONObject toJson() {
        // Returns the same object that was parsed, not a copy.
        return json;
    }

    @Override
    public boolean matches(Visitor visitor) {
        // Hands the root to the visitor and returns the visitor's result as it is.
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return children;
    }

    @Override
    public int getVersion() { return version; }

    @Override
    public List<String> getUploadTargets() { return uploadTargets; }

    @Override
    public List<ConfigNode> getItems() {
        // A new list is built on every call by walking the tree with StyleCollector.
        List<ConfigNode> items = new ArrayList<>();
        matches(new ChainedHandler(new StyleCollector(this, items)));
        return items;
    }

    public List<Condition> getConditions() { return conditions; }

    public Map<String, List<Condition>> getAttributeRules() { return attributeRules; }

    public List<FeatureRule> getFeatureRules() { return featureRules; }

    public Set<TrackedEvent> getAllowedEventTypes() { return allowedEventTypes; }

    public List<String> getTrackerNames() { return trackerNames; }

    public List<InstantUpdate> getInstantUpdates() { return instantUpdates; }

    // The variant of each test the user was last enrolled in (set by ExperimentHandler as it evaluates this config)
    final Map<Long, TestVariant> enrolledVariants = new java.util.concurrent.ConcurrentHashMap<>();

    /** The variant the user is enrolled in for the given test id, else the test's first variant node, or null. */
    public TestVariant getVariant(long testId) {
        // A ConcurrentHashMap lookup, so it can run while evaluation writes from another thread.
        TestVariant enrolled = enrolledVariants.get(testId);
        if (enrolled != null) {
            return enrolled;
        }
        // The raw AtomicReference receives VariantFinder's hit; if no test matches, it stays null
        // and the method returns null.
        AtomicReference found = new AtomicReference();
        matches(new ChainedHandler(new VariantFinder(this, testId, found)));
        return (TestVariant) found.get();
    }

    public List<TestVariant> getVariants() {
        List<TestVariant> variants = new ArrayList<>();
        // A new list is built on every call and filled by VariantCollector.
        matches(new ChainedHandler(new VariantCollector(this, variants)));
        return variants;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        // Unmodifiable, unlike the condition lists, so callers cannot change upload targets or
        // tracker names.
        return Collections.unmodifiableList(list);
    }

    private static List<Condition> conditions(JSONArray array, AppConfig context) throws JSONException {
        List<Condition> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element must be a JSON object; Condition.fromJson builds it with the config
            // context.
            list.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return list;
    }

    private static ConfigNode item(JSONObject json) throws JSONException {
        // Wraps the single object in an array so ConfigNode.fromJson's array parser can be reused,
        // then takes the first node.
        return ConfigNode.fromJson(new JSONArray().put(json)).get(0);
    }

    /**
     * Together with node, this builds the tree depth first; a node with no children array becomes
     * a leaf.
     */
    private static List<ConditionNode> nodes(JSONArray array, AppConfig context) throws JSONException, EvaluationException {
        List<ConditionNode> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(node(array.getJSONObject(i), context));
        }
        return list;
    }

    private static ConditionNode node(JSONObject j, AppConfig context) throws JSONException, EvaluationException {
        // type is required; without it, getString throws JSONException.
        String type = j.getString("type");
        switch (type) {
            case "group": {
                List<Range> ranges = new ArrayList<>();
                JSONArray r = j.getJSONArray("ranges");
                for (int i = 0; i < r.length(); i++) {
                    // Each range is a two-element array [start, end], so [[0, 5000]] gives one
                    // Range(0, 5000).
                    ranges.add(new Range(r.getJSONArray(i).getLong(0), r.getJSONArray(i).getLong(1)));
                }
                // ranges is required for a group, while children is optional.
                return new Group(ranges, nodes(j.optJSONArray("children"), context));
            }
            case "variant":
                // name falls back to null, and conditions and force conditions default to empty
                // lists.
                return new Variant(j.getLong("id"), j.optString("name", null), conditions(j.optJSONArray("conditions"), context),
                        conditions(j.optJSONArray("forceConditions"), context), nodes(j.optJSONArray("children"), context));
            case "test": {
                TestVariant test = TestVariant.fromJson(j, context);
                // Children are appended to the node list that TestVariant.fromJson built from the
                // same object.
                test.nodes.addAll(nodes(j.optJSONArray("children"), context));
                return test;
            }
            case "event":
                // An event node carries only its id.
                return new Event(j.getLong("id"));
            case "style":
                return new Style(item(j.getJSONObject("item")));
            case "marker":
                return new Marker(nodes(j.optJSONArray("children"), context));
            case "value":
                return VariableValue.fromJson(j, context);
            case "legacyValue":
                return LegacyValue.fromJson(j, context);
            default:
                // Unknown types are not skipped, so every node type needs a case here.
                throw new EvaluationException("Unknown metadata node type: " + type);
        }
    }
}
