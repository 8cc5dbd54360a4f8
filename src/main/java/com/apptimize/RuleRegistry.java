/*
 * Returns one shared ExperimentRule for each view class, name and position, building it on the
 * first request and caching it in an LRU cache. It also copies a converted parameter within a map.
 * Both use a string table that the static block builds by XORing each character with a key chosen
 * by its position modulo five.
 */
package com.apptimize;

import java.util.Map;

import android.util.LruCache;

public class RuleRegistry {
    private static final LruCache<CacheKey, ExperimentRule> cache;
    private static final String[] strings;

    static {
        // Decodes the XOR-obfuscated string table with a rotating five-value key.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 108;
                        break;
                    default:
                        key = 116;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // LruCache counts each entry as size 1 by default, so this holds up to 10000 rules and
        // evicts the least recently used one after that.
        cache = new LruCache<>(10000);
    }

    public static ExperimentRule get(Class viewClass, String name, Integer position) {
        // A null class or name is rejected with IllegalArgumentException before any cache access,
        // while position may be null.
        if (viewClass == null) {
            throw new IllegalArgumentException(strings[0]);
        } else if (name == null) {
            throw new IllegalArgumentException(strings[1]);
        } else {
            CacheKey cacheKey = new CacheKey(viewClass, name, position);
            ExperimentRule experimentRule = cache.get(cacheKey);
            // On a miss a new rule is built and cached, and later calls with an equal key get that
            // same instance until it is evicted.
            if (experimentRule == null) {
                experimentRule = new ExperimentRule(new ExperimentBuilder(viewClass, position, name));
                cache.put(cacheKey, experimentRule);
            }
            return experimentRule;
        }
    }

    static void processParams(Map<String, Object> map) {
        Object obj = map.get(strings[2]);
        // Only a String value is converted; a missing or non-String value leaves the map
        // unchanged.
        if (obj instanceof String) {
            map.put(strings[3], Codec.convert((String) obj));
        }
    }
}
