/*
 * Applies the manager's stored styles, but only after the manager's validator confirms that the
 * current style list is cached. If the list is not cached, the task logs a message and stops.
 * After applying, it can post an ApplyStylesCallback through the main thread's postNow.
 */
package com.apptimize;

import java.util.List;

class ApplyStylesRunnable extends BaseTask {
    /**
     * Logged under ViewStyleManager.TAG when the styles fail the cache check; it is decoded once,
     * when the class loads.
     */
    private static final String message = decode("");
    final boolean applyImmediately;
    final ViewStyleManager outer;

    ApplyStylesRunnable(ViewStyleManager manager, boolean applyImmediately) {
        this.outer = manager;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        List styles = this.outer.styleStore.getStyles();
        if (!this.outer.styleValidator.isCached(styles)) {
            Logger.logTaggedInfo(ViewStyleManager.TAG, message);
            return;
        }
        this.outer.styleApplier.apply(this.outer.styleStore.getStyles());
        // Only when constructed with applyImmediately does the task schedule the follow-up
        // callback.
        if (this.applyImmediately) {
            this.outer.mainThread.postNow(new ApplyStylesCallback(this));
        }
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The position modulo 5 picks the key, so index 6 falls in case 1 and uses 68.
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
