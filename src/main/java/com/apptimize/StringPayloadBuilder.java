package com.apptimize;

public abstract class StringPayloadBuilder<T extends StringPayloadBuilder<T>> extends PayloadBuilder<T> {
    private String value;

    protected StringPayloadBuilder(PayloadType type) {
        super(type);
    }

    public T setValue(String value) {
        this.value = value;
        return self();
    }

    public String getValue() {
        return value;
    }

    protected abstract T self();

    @Override
    public Payload build() {
        return new StringPayload(this);
    }
}
