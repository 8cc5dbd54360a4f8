/*
 * Converts integers to and from JSON while checking that incoming numbers belong to a fixed set of
 * allowed values held in a JSONObject. toJson passes the Integer through unchanged. fromJson
 * truncates the number to an int and accepts it only if some entry's value matches; otherwise it
 * throws.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter between {@code Number} type and {@code Integer} type.
 */
public class IntegerConverter implements JsonConverter<Number, Integer> {
    private static final String errorFormat;
    private JSONObject values;

    static {
        // Decodes the XOR-obfuscated format string.
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 73;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }

        errorFormat = new String(charArray).intern();
    }

    public IntegerConverter(JSONObject values) {
        this.values = values;
    }

    @Override
    public Number toJson(Integer source) {
        return source;
    }

    @Override
    public Integer fromJson(Number source) throws JSONException {
        // Example: with values {"A":1,"B":2}, 2.7 truncates to 2 and matches B, so it returns 2,
        // while 3 matches nothing and throws. getInt also throws if an entry cannot be read as an
        // int.
        Iterator<String> it = this.values.keys();
        while (it.hasNext()) {
            String next = it.next();
            if (this.values.getInt(next) == source.intValue()) {
                return source.intValue();
            }
        }
        // The message is built from errorFormat with the rejected int and the whole allowed-values
        // object.
        throw new JSONException(String.format(IntegerConverter.errorFormat, source.intValue(), this.values));
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
