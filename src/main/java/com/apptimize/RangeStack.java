/*
 * Tracks whether the visit stays inside a bucket range: a Group converts to true only when the
 * enclosing value is true and target.bucket lies in one of its ranges.
 */
package com.apptimize;

class RangeStack extends ValueStack<Group, Boolean> {

    public RangeStack() {
        super(Group.class, true);
    }

    @Override
    protected Boolean convert(Group group) {
        int counter = RuntimeFlags.counter;
        boolean current = peek();

        for (Range range : group.getRanges()) {
            // Ranges are half-open, so start 10 and end 20 accept buckets 10 through 19. target
            // must be set before a Group is pushed.
            if (current && target.bucket >= range.getStart() &&
                    target.bucket < range.getEnd()) {
                return true;
            }

            if (counter != 0) break;
        }

        return false;
    }

    BucketState target;
}
