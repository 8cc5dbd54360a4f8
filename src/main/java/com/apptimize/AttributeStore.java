/*
 * Holds computed boolean attributes that readers get without locking. update builds a whole new
 * map under the instance lock and then swaps it into the volatile field, so a reader sees either
 * the old map or the new one, never one half built. Attributes that have no rule are dropped.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Boolean attributes computed from the config's attribute rules: an attribute is true when all its conditions hold.
 */
public class AttributeStore {
    private volatile Map<String, Boolean> attributes;

    public AttributeStore(Map<String, Boolean> initial) {
        this.attributes = Collections.unmodifiableMap(new HashMap<>(initial));
    }

    public synchronized void update(Map<String, List<Condition>> rules, EvaluationContext context) {
        Map<String, Boolean> computed = new HashMap<>();
        for (Map.Entry<String, List<Condition>> rule : rules.entrySet()) {
            boolean value = true;
            for (Condition condition : rule.getValue()) {
                Boolean result = condition.evaluate(context);
                // A null result counts as false and stops the loop, while a rule with no
                // conditions stays true.
                if (result == null || !result) {
                    value = false;
                    break;
                }
            }
            computed.put(rule.getKey(), value);
        }
        attributes = Collections.unmodifiableMap(computed);
    }

    public Map<String, Boolean> getAttributes() {
        return attributes;
    }
}
