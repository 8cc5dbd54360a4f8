/*
 * A comparator used as a pattern match rather than an ordering: any null field of the pattern acts
 * as a wildcard.
 */
package com.apptimize;

import java.util.Comparator;

// Matches a pattern rule against a rule: 0 when every part the pattern sets is equal, -1 otherwise
public class DefaultComparator implements Comparator<ExperimentRule> {
    @Override
    public int compare(ExperimentRule pattern, ExperimentRule rule) {
        // Fields are checked in the order className, name, position, and the first mismatch
        // returns -1, so the result is never positive.
        if (pattern.className != null && !pattern.className.equals(rule.className)) {
            return -1;
        }
        if (pattern.name != null && !pattern.name.equals(rule.name)) {
            return -1;
        }
        if (pattern.position != null && !pattern.position.equals(rule.position)) {
            return -1;
        }
        return 0;
    }
}
