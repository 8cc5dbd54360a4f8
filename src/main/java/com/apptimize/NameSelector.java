/*
 * Looks its key up in each custom-attribute map in order and returns the first hit, falling back
 * to the component sets.
 */
package com.apptimize;

import java.util.Map;

// A named custom attribute, else the named component set
public class NameSelector extends Selector {
    public NameSelector(String name) {
        super(name);
    }

    @Override
    public Object resolve(EvaluationContext context) {
        for (Map<String, Object> attributes : context.getCustomAttributes()) {
            // containsKey rather than get: a key present with a null value still ends the search,
            // returning null.
            if (attributes.containsKey(key)) {
                return attributes.get(key);
            }
        }
        return context.getComponentSets().get(key);
    }

    @Override
    protected String jsonKey() {
        return "name";
    }
}
