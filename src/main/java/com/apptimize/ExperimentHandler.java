/*
 * A visitor over the config tree that enrolls the user in each test at most once per walk and
 * fills the caller's maps and lists with states, ids, variable values with their test ids, and
 * feature items. Path and active must be set before the walk, and the ServerConfig must be visited
 * before any variant, since enroll writes into that config.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enrolls the user in the active variants of the config and records their variables and features.
 */
class ExperimentHandler extends DefaultVisitor {
    private final Map<Long, VariantState> known;
    private final Map<Long, VariantState> enrolled;
    private final Set<Long> enrolledIds;
    private final Map<String, VariableValue> variables;
    private final Map<String, Long> testIds;
    private final List<ConfigNode> features;
    /**
     * The variant whose subtree is being walked, or null outside one; set by the caller.
     */
    IdentityStack path;
    private ServerConfig config;
    /**
     * Must be set before the walk; every visit reads it to decide enrollment.
     */
    BooleanSource active;

    ExperimentHandler(Map<Long, VariantState> known, Map<Long, VariantState> enrolled, Set<Long> enrolledIds, Map<String, VariableValue> variables, Map<String, Long> testIds, List<ConfigNode> features, AppConfig context) {
        this.known = known;
        this.enrolled = enrolled;
        this.enrolledIds = enrolledIds;
        this.variables = variables;
        this.testIds = testIds;
        this.features = features;
    }

    // A new evaluation of the config: the variants chosen now replace those of the last one
    @Override
    public boolean visit(ServerConfig config) {
        this.config = config;
        // Cleared so variants from the previous evaluation do not linger.
        config.enrolledVariants.clear();
        return true;
    }

    // A variant without content applies as soon as it is active; others once active content is reached.
    @Override
    public boolean visit(TestVariant variant) {
        if (active.get() && variant.getChildren().isEmpty()) {
            enroll(variant);
        }
        return true;
    }

    @Override
    public boolean visit(Variant variant) {
        if (active.get() && path.peek() != null) {
            enroll(path.peek());
        }
        return true;
    }

    @Override
    public boolean visit(Element element) {
        TestVariant variant = path.peek();
        if (!active.get() || variant == null) {
            return true;
        }
        enroll(variant);
        if (element instanceof VariableValue) {
            VariableValue value = (VariableValue) element;
            // A later value with the same key overwrites an earlier one, along with its test id.
            variables.put(value.getKey(), value);
            testIds.put(value.getKey(), variant.getId());
        } else if (element instanceof ItemOperation) {
            features.add(((ItemOperation) element).getItem());
        }
        return true;
    }

    // Keeps what was recorded for the test while the user stays in the same variant.
    private void enroll(TestVariant variant) {
        long testId = variant.getId();
        // Enrolled once per test: the first variant reached for a test id wins.
        if (enrolled.containsKey(testId)) {
            return;
        }
        VariantState existing = known.get(testId);
        // Example: recorded variant 7 and reached variant 7 keep the recorded state with the new
        // config; reached variant 8 starts a fresh state.
        boolean same = existing != null && existing.variantConfig.getVariantId() == variant.getVariantId();
        enrolled.put(testId, same ? VariantState.withConfig(variant, existing) : VariantState.fromConfig(variant));
        enrolledIds.add(testId);
        config.enrolledVariants.put(testId, variant);
    }
}
