/*
 * Base builder for string payloads; T is the concrete subclass, so builder methods inherited from
 * PayloadBuilder can return that subclass.
 */
package com.apptimize;

public abstract class StringPayloadBuilder<T extends StringPayloadBuilder<T>> extends PayloadBuilder<T> {
    private String value;

    protected StringPayloadBuilder(PayloadType type) {
        super(type);
    }

    public String getValue() {
        return value;
    }

    @Override
    public Payload build() {
        return new StringPayload(this);
    }
}
