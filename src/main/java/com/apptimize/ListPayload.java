/*
 * Builds a payload from a builder's list of ExperimentRule items and writes them into JSON through
 * ExperimentRule.serialize; newSpec starts that builder with the LIST payload type.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A payload holding a list of ExperimentRule items.
 */
class ListPayload extends Payload {


	/**
     * Create a new ListPayload builder
     */
    public static ListPayloadBuilder<?> newSpec() {
        return new ListPayloadSpec(PayloadType.LIST);
    }
    
    private final List<ExperimentRule> items;
    
    protected ListPayload(ListPayloadBuilder<?> builder) {
        super(builder);
        
        // Copies the builder's list, so later changes to the builder's list do not reach this
        // payload; the rules themselves are shared.
        this.items = new ArrayList<ExperimentRule>(builder.getItems());
    }

    @Override
    protected void writeJson(final JSONObject json) throws JSONException {
        json.put("", ExperimentRule.serialize(items));
    }
}
