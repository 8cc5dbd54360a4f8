/*
 * A Selector that looks its key up in the evaluation context's custom context map and is written
 * to JSON under "context".
 */
package com.apptimize;

// A value of the custom context
public class ContextSelector extends Selector {
    public ContextSelector(String contextKey) {
        super(contextKey);
    }

    public String getContextKey() {
        return key;
    }

    @Override
    public Object resolve(EvaluationContext context) {
        // Gives null when the key has no entry in the map.
        return context.getCustomContext().get(key);
    }

    @Override
    protected String jsonKey() {
        return "context";
    }
}
