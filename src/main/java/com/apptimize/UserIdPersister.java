/*
 * Writes one user id into SharedPreferences under a key computed at class load. Only the editor is
 * used and the source preferences are ignored. Committing or applying the editor is left to the
 * caller of write.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdPersister implements PreferencesWriter {
    /**
     * Computed once during class initialization and interned, so every instance writes under the
     * same key.
     */
    static final String userIdKey = decode("");
    final String userId;

    UserIdPersister(String userId) {
        this.userId = userId;
    }

    @Override
    public void write(SharedPreferences source, SharedPreferences.Editor target) {
        // Overwrites any value already stored under the key.
        target.putString(userIdKey, this.userId);
    }

    // Decodes a XOR-encoded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with period five, so index 7 uses 7 % 5 = 2, which is key 75.
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
