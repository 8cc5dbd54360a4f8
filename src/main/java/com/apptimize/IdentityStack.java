package com.apptimize;

class IdentityStack extends ValueStack<IdentifiedNode, IdentifiedNode> {

    public IdentityStack() {
        super(IdentifiedNode.class, null);
    }

    @Override
    protected IdentifiedNode convert(IdentifiedNode value) {
        return value;
    }
}
