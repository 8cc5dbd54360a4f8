/*
 * A selector that looks up its key in the evaluation context's value source; the AppConfig
 * argument to the constructor is not stored.
 */
package com.apptimize;

// A value of the app's value source (device and app facts)
public class ProviderSelector extends Selector {
    public ProviderSelector(String key, AppConfig provider) {
        super(key);
    }

    @Override
    public Object resolve(EvaluationContext context) {
        ValueSource source = context.getValueSource();
        // Returns null when there is no value source and also when the key is absent.
        if (source == null || !source.containsKey(key)) {
            return null;
        }
        return source.getValue(key);
    }

    @Override
    protected String jsonKey() {
        return "provider";
    }
}
