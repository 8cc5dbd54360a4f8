/*
 * Keeps a process-wide map from each variable key to the variables registered under it, so callers
 * reuse an earlier variable of the same key and type. register does lookup and insert under one
 * class lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Maintains a registry of all ApptimizeVar variables that have been registered, grouped by key.
 * Registering a variable returns an already registered one with the same key and type, if any.
 *
 */
public class VariableRegistry {

    // key:   variable key, value: list of ApptimizeVar
    private static final Map<String, List<ApptimizeVar<?>>> variablesByKey;
    private static final String duplicateMessage;
    private static final String tag;

    static {
        // Decodes the XOR-obfuscated message.
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 70;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }

        duplicateMessage = new String(charArray).intern();
        tag = VariableRegistry.class.getSimpleName();
        // A plain HashMap; register and getRegistry are static synchronized, so both lock on the
        // class.
        variablesByKey = new HashMap<>();
    }

    /**
     * Example: registering x (key "k", type Integer) creates the list and returns x; y with the
     * same key and type logs and returns x; z with key "k" and type String logs, finds no match,
     * is appended and is returned.
     */
    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> var) {
        int flag = BuildConfig.flag;
        String key = VariableUtils.getKey(var);
        lookup: {
            if (variablesByKey.containsKey(key)) {
                // Logged for any existing key, even when the type turns out to be new.
                Logger.logTaggedDebug(tag, duplicateMessage + LogUtils.format(key));
                if (flag == 0) {
                    break lookup;
                }
            }

            variablesByKey.put(key, new ArrayList<>());
        }

        for (ApptimizeVar<?> v : variablesByKey.get(key)) {
            // A null type matches only a null type; other types are compared with equals.
            if (VariableUtils.getType(var) == null) {
                if (VariableUtils.getType(v) == null) {
                    return (ApptimizeVar<T>) v;
                }
            } else if (VariableUtils.getType(var).equals(VariableUtils.getType(v))) {
                return (ApptimizeVar<T>) v;
            }
            if (flag != 0) {
                break;
            }
        }
        variablesByKey.get(key).add(var);
        return var;
    }


    /**
     * Returns the live map itself, so later registrations show through it, and reads after this
     * method returns hold no lock.
     */
    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return variablesByKey;
    }
}
