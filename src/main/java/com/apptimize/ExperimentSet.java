/*
 * Holds a fixed snapshot of variant states, keyed by numeric ID and in an ordered list, together
 * with a version number, and converts it to and from JSON. fromJson parses the keyed map and the
 * item list, reads the version, then applies override entries to the map before building the
 * instance. The constructors copy their inputs into unmodifiable collections, and toJson writes
 * the three parts back out under names taken from the shared keys table. The serialization methods
 * are synchronized on the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable set of experiments, and the metadata associated with them.
 */
public class ExperimentSet {
    /**
     * Version of this collection of experiments.
     */
    private final long version;

    /**
     * Map of variant ID to VariantState.
     */
    private final Map<Long, VariantState> experiments;

    /**
     * List of items and their associated variant states
     */
    private final List<VariantState> items;


    /**
     * Creates an empty set.
     */
    ExperimentSet() {
        // The empty set starts at version 1 with empty unmodifiable collections, so the getters
        // never return null.
        experiments = Collections.unmodifiableMap(new HashMap<Long, VariantState>());
        items = Collections.unmodifiableList(new ArrayList<VariantState>());
        version = 1;
    }

    ExperimentSet(Map<Long, VariantState> experiments,
            List<VariantState> items,
            long version)
    {
        // Copying before wrapping means later changes to the caller's map or list do not show
        // through this set.
        this.experiments = Collections.unmodifiableMap(new HashMap<>(experiments));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.version = version;
        if (experiments == null || items == null) {
            throw new NullPointerException();
        }
    }

    /**
     * @return An ExperimentSet parsed from the given JSON.
     */
    public static ExperimentSet fromJson(JSONObject jsonObject, AppConfig session) throws JSONException
    {
        Map<Long, VariantState> experiments = parseExperiments(jsonObject, session);
        List<VariantState> items = parseItems(jsonObject, session);
        // getLong throws JSONException if the version entry is missing or not numeric.
        long version = jsonObject.getLong(keys[0]);
        // Overrides run after the map is parsed and before the constructor copies it, so any
        // change ExperimentFactory.register makes to the map is part of the result.
        loadOverrides(jsonObject, experiments, session);
        return new ExperimentSet(experiments, items, version);
    }

    private static Map<Long, VariantState> parseExperiments(JSONObject json, AppConfig session) throws JSONException {
        int breakFlag = ControlFlags.breakFlag;
        Map<Long, VariantState> experiments = new HashMap<>();

        // A document without this key yields an empty map rather than an error.
        if (!json.has(keys[4])) {
            return experiments;
        }

        JSONObject jsonExperiments = json.getJSONObject(keys[3]);
        Iterator<String> it = jsonExperiments.keys();
        while (it.hasNext()) {
            String id = it.next();
            Long longId;
            try {
                // JSON object keys are strings, so each one must parse as a long, and a
                // non-numeric key is rethrown as JSONException with the key appended to the
                // message.
                longId = Long.parseLong(id);
            } catch (NumberFormatException nfe) {
                throw new JSONException(keys[5] + id);
            }

            VariantState variantState = VariantState.fromJson(jsonExperiments.getJSONObject(id), session);
            // The ID inside each entry must equal its key; for example, key "42" holding a variant
            // config whose ID is 43 fails the whole parse.
            if (!longId.equals(variantState.variantConfig.getId())) {
                throw new JSONException(keys[6]);
            }
            experiments.put(Long.parseLong(id), variantState);
            // A nonzero ControlFlags.breakFlag stops the loop after the first stored entry, and
            // every loop in this class makes the same check.
            if (0 != breakFlag) {
                break;
            }
        }

        return experiments;
    }

    private static List<VariantState> parseItems(JSONObject json, AppConfig session) throws JSONException {
        int breakFlag = ControlFlags.breakFlag;
        List<VariantState> items = new ArrayList<>();

        // getJSONArray throws if this entry is absent, so unlike the experiments map, the item
        // list is required.
        JSONArray jsonItems = json.getJSONArray(keys[2]);
        int i = 0;
        while (i < jsonItems.length()) {
            VariantState variant = null;
            // An item that fails to parse as a VariantState is logged at debug level and retried
            // as a TestVariant wrapped by ExperimentFactory.create. If that also yields null, the
            // item is dropped. An exception from the fallback is not caught.
            try {
                variant = VariantState.fromJson(jsonItems.getJSONObject(i), session);
            } catch (JSONException exc) {
                Logger.logDebug(LOG_TAG, keys[1]);
            }
            if (variant == null) {
                variant = ExperimentFactory.create(TestVariant.fromJson(jsonItems.getJSONObject(i), session));
            }
            if (variant != null) {
                items.add(variant);
            }
            i++;
            if (breakFlag != 0) break;
        }

        return items;
    }

    private static void loadOverrides(JSONObject json, Map<Long, VariantState> experiments, AppConfig session) throws JSONException {
        int breakFlag = ControlFlags.breakFlag;
        // optJSONObject returns null when the key is missing or not an object, so overrides are
        // optional.
        JSONObject overrides = json.optJSONObject(keys[11]);
        if (overrides == null) {
            return;
        }

        Iterator<String> it = overrides.keys();
        while (true) {
            if (it.hasNext()) {
                String key = it.next();

                TestVariant config = TestVariant.fromJson(overrides.getJSONObject(key), session);

                // Each override's key must match the key field of its parsed TestVariant,
                // otherwise the whole parse fails.
                if (!key.equals(config.key)) {
                    throw new JSONException(keys[10]);
                }

                ExperimentFactory.register(config, experiments);

                if (0 != breakFlag) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Each call builds a new JSON object, with the map written as an object and the list as an
     * array in stored order.
     */
    public synchronized JSONObject toJson() throws JSONException {

        JSONObject response = new JSONObject();
        response.put(keys[8], experimentsToJson());
        response.put(keys[9], itemsToJson());
        response.put(keys[7], version);

        return response;
    }

    private synchronized JSONObject experimentsToJson() throws JSONException {
        int breakFlag = ControlFlags.breakFlag;
        JSONObject json = new JSONObject();
        // Keys are written as decimal strings, for example 42L becomes "42". Entry order follows
        // HashMap iteration and is unspecified.
        for (Map.Entry<Long, VariantState> entry : experiments.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (0 != breakFlag) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray itemsToJson() throws JSONException {
        int breakFlag = ControlFlags.breakFlag;
        JSONArray itemsArray = new JSONArray();
        for (VariantState variant : items) {
            itemsArray.put(variant.toJson());
            if (0 != breakFlag) {
                break;
            }
        }
        return itemsArray;
    }

    /**
     * The returned map and list are unmodifiable views, so callers can read the set but not change
     * it.
     */
    public Map<Long, VariantState> getExperiments() {
        return experiments;
    }

    public List<VariantState> getItems() {
        return items;
    }

    public long getVersion() {
        return version;
    }

    private static final String LOG_TAG = ExperimentSet.class.getSimpleName();


    /**
     * Filled once in the static block. Indexes 0 to 11 select the JSON names and messages used
     * above.
     */
    private static final String[] keys;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // XOR each character with a rolling five-character key
            for (int i = 0; i < chars.length; i++) {
                char key;
                // Because i % 5 cycles through five key characters, position 7 uses the same key
                // character as position 2.
                switch (i % 5) {
                    case 0:
                        key = 'j';
                        break;
                    case 1:
                        key = '+';
                        break;
                    case 2:
                        key = '\u001a';
                        break;
                    case 3:
                        key = 'p';
                        break;
                    default:
                        key = '{';
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern makes equal decoded strings share one instance.
            decoded[n] = new String(chars).intern();
        }
        keys = decoded;
    }
}
