/*
 * Registers and binds one view property spec with the given registry, typed as CharSequence and
 * applied through TextView.setText(CharSequence).
 */
package com.apptimize;

import android.widget.TextView;

// The text of a TextView (setText/getText), a property visual changes set under the key "text".
class TextViewHooks {
    static void register(ViewTrackerRegistry registry) {
        registry.registerAndBind(ExpectedCallSpec.create("text", Flags.STANDARD, TypeTokens.of(CharSequence.class), ViewProperty.forMethod(TextView.class, CharSequence.class, "setText")));
    }
}
