/*
 * Base of built payloads: toJson() writes the type's enum name under "type" and then lets the
 * subclass add its own fields to the same object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A typed JSON payload built by a PayloadBuilder
public abstract class Payload {
    private final PayloadType type;

    protected Payload(PayloadBuilder<?> builder) {
        // Only the type is taken here; subclasses read the rest from the builder.
        this.type = builder.getType();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        writeJson(json);
        return json;
    }

    protected abstract void writeJson(JSONObject json) throws JSONException;
}
