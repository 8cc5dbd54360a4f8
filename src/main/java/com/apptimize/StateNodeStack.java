/*
 * Stack of Variant nodes kept unchanged, with null as the base value.
 */
package com.apptimize;

class StateNodeStack extends ValueStack<Variant, Variant> {
    public StateNodeStack() {
        super(Variant.class, null);
    }

    @Override
    protected Variant convert(Variant us) {
        return us;
    }
}
