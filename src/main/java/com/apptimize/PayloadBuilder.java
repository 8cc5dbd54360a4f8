/*
 * Abstract base for payload builders: each subclass passes its PayloadType to the constructor and
 * produces the finished Payload in build().
 */
package com.apptimize;

// Common part of the payload builders: the payload type
public abstract class PayloadBuilder<T extends PayloadBuilder<T>> {
    private final PayloadType type;

    protected PayloadBuilder(PayloadType type) {
        this.type = type;
    }

    public PayloadType getType() {
        return type;
    }

    public abstract Payload build();
}
