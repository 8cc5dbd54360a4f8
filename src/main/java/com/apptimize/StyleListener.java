/*
 * Single callback that receives the applied ViewStyleManager.StyleSheet.
 */
package com.apptimize;

// Told when a newer style sheet was applied.
interface StyleListener {
    void onStyleChanged(ViewStyleManager.StyleSheet styleSheet);
}
