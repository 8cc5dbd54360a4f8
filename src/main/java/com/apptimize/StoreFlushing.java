/*
 * Extends Serializable so that a flush policy can be serialized along with whatever holds it.
 */
package com.apptimize;

import java.io.Serializable;

// Told after an entry was stored, with the number of entries kept: decides whether to flush them.
interface StoreFlushing extends Serializable {
    void onStored(int pendingCount);
}
