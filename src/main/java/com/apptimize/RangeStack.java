package com.apptimize;

class RangeStack extends ValueStack<RangeNode, Boolean> {

    public RangeStack() {
        super(RangeNode.class, true);
    }

    @Override
    protected Boolean convert(RangeNode range) {
        int counter = RuntimeFlags.counter;
        boolean current = peek();

        for (Range val : range.getRangeSet().getRanges()) {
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
