/*
 * Walks the context's settings along a dot-separated key. Each part looks up a map key or a list
 * index, and any part that fits neither ends the walk with null.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// Value at a dotted path through nested settings maps and lists
public class PathSelector extends Selector {
    public PathSelector(String path) {
        super(path);
    }

    @Override
    public Object resolve(EvaluationContext context) {
        Object current = context.getAllSettings();
        for (String part : key.split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof List && part.matches("\\d+") && Integer.parseInt(part) < ((List<?>) current).size()) {
                current = ((List<?>) current).get(Integer.parseInt(part));
            } else {
                return null;
            }
        }
        return current;
    }

    @Override
    protected String jsonKey() {
        return "path";
    }
}
