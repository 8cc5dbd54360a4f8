package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A payload holding a single string value.
 */
class StringPayload extends Payload {

    /**
     * Create a new StringPayload builder
     */
    public static StringPayloadBuilder<?> newSpec() {
        return new StringPayloadSpec(PayloadType.STRING);
    }

    private final String value;

    protected StringPayload(StringPayloadBuilder<?> builder) {
        super(builder);

        this.value = builder.getValue();
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("", value);
    }

}
