/*
 * Resolves a key against an evaluation context in three places in turn: the attributes, then the
 * custom context, then all settings. containsKey decides the source, so a key present with a null
 * value stops the search and yields null.
 */
package com.apptimize;

// Value of a key: attribute flags first, then settings
public class KeySelector extends Selector {
    public KeySelector(String key) {
        super(key);
    }

    @Override
    public Object resolve(EvaluationContext context) {
        if (context.getAttributes().containsKey(key)) {
            return context.getAttributes().get(key);
        }
        if (context.getCustomContext().containsKey(key)) {
            return context.getCustomContext().get(key);
        }
        return context.getAllSettings().get(key);
    }

    @Override
    protected String jsonKey() {
        return "key";
    }
}
