/*
 * Captures a view's current value for one tracked property and stores it in the tracker's
 * overrides map under that property's spec. If reading the value throws, a warning that includes
 * the property name is logged instead. In that case the put is never reached, so any earlier entry
 * stays as it was.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask extends BaseTask {
    /**
     * Log prefixes used by position: index 0 is for image load failures and index 1 is for JSON
     * failures.
     */
    private static final String[] STRINGS = new String[]{decode(""), decode("")};
    final ExpectedCallSpec property;
    final View view;
    final ViewTracker outer;

    PropertyValueTask(ViewTracker tracker, ExpectedCallSpec spec, View view) {
        this.outer = tracker;
        this.property = spec;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // getValue runs before put, so both exceptions are thrown before the map is touched.
            this.outer.overrides.put(this.property, this.property.getValue(this.view));
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(ViewTracker.logTag, STRINGS[1] + this.property.getName(), e);
        } catch (ImageLoadException e) {
            Logger.logTaggedWarningThrowable(ViewTracker.logTag, STRINGS[0] + this.property.getName(), e);
        }
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The index modulo 5 chooses the key, so index 9 lands in the default case and uses
            // 23.
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 7;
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
