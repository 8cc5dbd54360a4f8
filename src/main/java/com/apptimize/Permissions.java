/*
 * Keeps one bitmask per nested candidate, where convert derives the mask of a pushed candidate
 * from the mask on top (peek) and that candidate's own conditions. canView, canEdit and isHidden
 * read the top mask. The constructor hands ValueStack the element type and MATCHED as its starting
 * value, and conditions are evaluated against the stored EvaluationContext.
 */
package com.apptimize;

import java.util.List;

// Stack of the targeting state of the enclosing candidates
public class Permissions extends ValueStack<Candidate, Integer> {
    /**
     * Bit flags: a mask can hold MATCHED and FORCED together, while convert only ever returns
     * HIDDEN on its own.
     */
    private static final int MATCHED = 1;
    private static final int FORCED = 2;
    private static final int HIDDEN = 4;

    private final EvaluationContext context;

    public Permissions(EvaluationContext context) {
        super(Candidate.class, MATCHED);
        this.context = context;
    }

    // Conditions of the path hold
    public boolean canView() {
        return (peek() & MATCHED) != 0;
    }

    // A force condition of the path holds
    public boolean canEdit() {
        return (peek() & FORCED) != 0;
    }

    // An enclosing candidate was already rejected
    public boolean isHidden() {
        return (peek() & HIDDEN) != 0;
    }

    @Override
    protected Integer convert(Candidate candidate) {
        int parent = peek();
        // A parent that is neither matched nor forced hides the whole subtree without evaluating
        // anything: a parent mask of 4 (HIDDEN) or 0 yields HIDDEN.
        if ((parent & (MATCHED | FORCED)) == 0) {
            return HIDDEN;
        }
        int state = 0;
        // MATCHED carries down only if the parent matched and every condition of this candidate is
        // true; a null list counts as all true.
        if ((parent & MATCHED) != 0 && allTrue(candidate.getConditions())) {
            state |= MATCHED;
        }
        // Once an ancestor is forced, FORCED stays set; otherwise any true force condition sets
        // it. For example, a parent of 1 with all conditions true and no force gives 1, a parent
        // of 2 with a false condition gives 2, and a parent of 1 with a failing condition and no
        // force gives 0, whose children then get HIDDEN.
        if ((parent & FORCED) != 0 || anyTrue(candidate.getForceConditions())) {
            state |= FORCED;
        }
        return state;
    }

    private boolean allTrue(List<Condition> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            // Only a Boolean TRUE result counts, so a null or non-Boolean result fails the list;
            // the loop stops at the first failure.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    private boolean anyTrue(List<Condition> conditions) {
        if (conditions == null) {
            return false;
        }
        for (Condition condition : conditions) {
            // Returns at the first condition that evaluates to Boolean TRUE; a null or empty list
            // gives false.
            if (Boolean.TRUE.equals(condition.evaluate(context))) {
                return true;
            }
        }
        return false;
    }
}
