/*
 * Builds a map that holds an error code and its details under two keys taken from a static table,
 * and also keeps the dispatcher and both values as fields. The static block builds the table once
 * by XORing each character with one of five values chosen by its position.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object> {
    final String errorCode;
    final String details;
    final EventDispatcher dispatcher;
    private static final String[] strings;

    static {
        // Decodes the XOR-obfuscated string table with a rotating five-value key.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // position % 5 picks the key: position 7 takes case 2 and is XORed with 121, and
                // the cycle repeats every five characters.
                switch (position % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // intern() makes each entry the pooled instance of its text.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    ErrorDetailsMap(EventDispatcher eventDispatcher, String errorCode, String details) {
        super();
        int flag = Logger.count;
        this.dispatcher = eventDispatcher;
        this.errorCode = errorCode;
        this.details = details;
        put(strings[1], this.errorCode);
        put(strings[0], this.details);
        // A nonzero Logger.count flips the shared BaseTask.toggle each time a map is constructed.
        if (flag != 0) {
            BaseTask.toggle = !BaseTask.toggle;
        }
    }
}
