/*
 * Registers two value-tracking hooks for NumberPicker with a ViewTrackerRegistry. Each
 * registration pairs an ExpectedCallSpec, built with default flags and its own new ValueHandler,
 * with an int-typed NumberPicker property named by one of the stored constants.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerHooks
{
    /**
     * Indices 0 to 3 are each used exactly once, by registerPickerHooks.
     */
    private static final String[] STRINGS = new String[4];

    static {
        for (int n = 0; n < STRINGS.length; n++) {
            STRINGS[n] = decode("");
        }
    }

    /**
     * Each call builds fresh specs and handlers, so calling it again registers the hooks again
     * instead of reusing the earlier objects.
     */
    public static void registerPickerHooks(ViewTrackerRegistry viewTrackerRegistry)
    {
        viewTrackerRegistry.registerAndBind(ExpectedCallSpec.create(s(3), Flags.defaults, new ValueHandler(), ViewProperty.create(NumberPicker.class, int.class, s(2))));
        viewTrackerRegistry.registerAndBind(ExpectedCallSpec.create(s(0), Flags.defaults, new ValueHandler(), ViewProperty.create(NumberPicker.class, int.class, s(1))));
    }


    private static String s(int n)
    {
        return STRINGS[n];
    }

    // XOR-decodes an embedded string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
