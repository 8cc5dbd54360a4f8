package com.apptimize;

import android.util.LruCache;

public class MethodCache {
    private static final LruCache<MethodKey, MethodRef> CACHE = new LruCache<>(10000);

    /**
     * Returns the cached MethodRef for the given method name, receiver type and argument type,
     * creating and caching it on first use.
     *
     * @param methodName Method name
     * @param receiver   The type of the receiver
     * @param argument   The type of the argument
     * @return A MethodRef for the method
     */
    public static MethodRef getCachedMethod(String methodName, Class<?> receiver, Class<?> argument) {
        return getCachedMethodWithId(methodName, receiver, argument, null);
    }

    public static MethodRef getCachedMethodWithId(String methodName, Class<?> receiver,
                                                  Class<?> argument, Integer argumentId) {
        if (methodName == null) {
            throw new IllegalStateException(STRINGS[1]);
        }

        if (receiver == null) {
            throw new IllegalStateException(STRINGS[0]);
        }

        MethodKey key = new MethodKey(methodName, receiver, argument, argumentId);

        MethodRef methodRef = CACHE.get(key);
        if (methodRef == null) {
            methodRef = new MethodRef(new MethodLookup(methodName, receiver, argument, argumentId));
            CACHE.put(key, methodRef);
        }
        return methodRef;
    }

    private static final String[] STRINGS = new String[2];

    // Decodes the string table; each entry is XOR-ed with a repeating five-value key.
    static {
        String[] encoded = {"", ""};
        int[] key = {24, 27, 22, 106, 10};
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
