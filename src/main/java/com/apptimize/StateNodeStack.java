package com.apptimize;

class StateNodeStack extends ValueStack<StateNode, StateNode> {
    public StateNodeStack() {
        super(StateNode.class, null);
    }

    @Override
    protected StateNode convert(StateNode us) {
        return us;
    }
}
