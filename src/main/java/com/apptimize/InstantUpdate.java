/*
 * Holds one instant update or test winner read from the metadata, with its ids and the values it
 * applies. fromJson parses the JSON form. Each entry of "values" is either a config item, wrapped
 * as an ExperimentValue, or a variable value. The single id is exposed as either an instant update
 * id or a winner id, depending on the winner flag.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An instant update or a test winner of the metadata, with the values it applies. */
public class InstantUpdate {
    private final String name;
    private final boolean winner;
    private final Long id;
    private final Long variantId;
    private final String variantName;
    private final List<ValueBase> values;

    public InstantUpdate(String name, boolean winner, Long id, Long variantId, String variantName, List<ValueBase> values) {
        this.name = name;
        this.winner = winner;
        this.id = id;
        this.variantId = variantId;
        this.variantName = variantName;
        // The list is copied and made unmodifiable, so the caller's list can change without
        // affecting this object. A null list stays null and is not turned into an empty one.
        this.values = values != null ? Collections.unmodifiableList(new ArrayList<>(values)) : null;
    }

    public String getName() { return name; }
    /**
     * The winner flag decides which getter exposes id. For example, winner=true with id 7 gives
     * getWinnerId()=7 and getInstantUpdateId()=null, and winner=false gives the reverse.
     */
    public Boolean isInstantUpdate() { return !winner; }
    public Boolean isWinner() { return winner; }
    public Long getInstantUpdateId() { return winner ? null : id; }
    public Long getWinnerId() { return winner ? id : null; }
    public Long getVariantId() { return variantId; }
    public String getVariantName() { return variantName; }
    public List<ValueBase> getValues() { return values; }

    /** {name, winner, id, variantId, variantName, values: [variable value | {"item": config item}]} */
    public static InstantUpdate fromJson(JSONObject json, AppConfig context) throws JSONException {
        List<ValueBase> values = null;
        // An absent or non-array "values" leaves values null, which is distinct from an empty
        // array giving an empty list.
        JSONArray array = json.optJSONArray("values");
        if (array != null) {
            values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject v = array.getJSONObject(i);
                // An entry carrying an "item" object is read as a config item. ConfigNode.fromJson
                // takes an array, so the item is wrapped in a one-element array and the single
                // result is taken.
                JSONObject item = v.optJSONObject("item");
                values.add(item != null
                        ? new ExperimentValue(ConfigNode.fromJson(new JSONArray().put(item)).get(0))
                        : VariableValue.fromJson(v, context));
            }
        }
        // "name" is required and getString throws JSONException when it is missing. "winner"
        // defaults to false, and absent ids and variantName become null.
        return new InstantUpdate(json.getString("name"), json.optBoolean("winner"),
                json.has("id") ? json.getLong("id") : null,
                json.has("variantId") ? json.getLong("variantId") : null,
                json.optString("variantName", null), values);
    }
}
