/*
 * Keeps a stack of TestVariant nodes unchanged, with null at the base.
 */
package com.apptimize;

class IdentityStack extends ValueStack<TestVariant, TestVariant> {

    public IdentityStack() {
        super(TestVariant.class, null);
    }

    @Override
    protected TestVariant convert(TestVariant value) {
        return value;
    }
}
