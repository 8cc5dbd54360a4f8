package com.apptimize;

class IdentityStack extends ValueStack<Variant2, Variant2> {

    public IdentityStack() {
        super(Variant2.class, null);
    }

    @Override
    protected Variant2 convert(Variant2 value) {
        return value;
    }
}
