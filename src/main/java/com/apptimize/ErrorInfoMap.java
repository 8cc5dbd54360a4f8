/*
 * Map of error details for a JSON parse failure in a PersistentCache entry: the constructor stores
 * the owner, parser holder and exception, then puts the handler's name and the exception message
 * under two keys from the string table.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

class ErrorInfoMap extends HashMap<String, Object> {
    final ParserHolder valueInfo;

    final PersistentCache owner;
    final JSONException e;

    ErrorInfoMap(PersistentCache owner, ParserHolder valueInfo, JSONException e) {
        this.owner = owner;
        this.valueInfo = valueInfo;
        this.e = e;
        // valueInfo, its handler and e must be non-null, or construction throws a
        // NullPointerException.
        put(STRINGS[0], this.valueInfo.handler.getName());
        put(STRINGS[1], this.e.getMessage());
    }

    private static final String[] STRINGS = new String[2];

    // Decodes the string table; each entry is XOR-ed with a repeating five-value key.
    static {
        String[] encoded = {"", ""};
        int[] key = {40, 30, 37, 84, 69};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int k = 0;
            while (k < chars.length) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
                k++;
            }
            STRINGS[n] = new String(chars).intern();
        }
    }
}
