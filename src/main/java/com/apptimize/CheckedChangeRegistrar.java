/*
 * Registers one tracked property with the view tracker registry. The property is an
 * ExpectedCallSpec named by STRINGS[0], with STANDARD flags and a Boolean type token. Its value is
 * read from a CompoundButton through a method named by STRINGS[1] that returns a primitive
 * boolean.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CheckedChangeRegistrar {
    /**
     * The decoded texts are used by position: index 0 is the spec name and index 1 is the
     * CompoundButton method name.
     */
    private static final String[] STRINGS = new String[]{decode(""), decode("")};

    public static void register(ViewTrackerRegistry viewTrackerRegistry) {
        viewTrackerRegistry.registerAndBind(ExpectedCallSpec.create(STRINGS[0], Flags.STANDARD, TypeTokens.of(Boolean.class), ViewProperty.forMethod(CompoundButton.class, Boolean.TYPE, STRINGS[1])));
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The index modulo 5 selects the key; for example, index 8 falls in case 3 and uses
            // 82.
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
