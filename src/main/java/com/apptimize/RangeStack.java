package com.apptimize;

class RangeStack extends ValueStack<Group, Boolean> {

    public RangeStack() {
        super(Group.class, true);
    }

    @Override
    protected Boolean convert(Group range) {
        int counter = RuntimeFlags.counter;
        boolean current = peek();

        for (Range val : range.getRanges()) {
            if (current && BucketState._access$800(target) >= val.getStart() &&
                    BucketState._access$800(target) < val.getEnd()) {
                return true;
            }

            if (counter != 0) break;
        }

        return false;
    }

    private BucketState target;

    static BucketState _access$1302(RangeStack stack, BucketState target) {
        stack.target = target;
        return target;
    }
}
