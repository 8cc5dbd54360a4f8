/*
 * Decodes standard Base64 text into bytes.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

/** Base64 payloads (such as those of data URIs) to bytes. */
final class StringBytes {
    private StringBytes() {
    }

    static byte[] decode(String value) throws IOException {
        try {
            // Malformed input makes Android's Base64 throw IllegalArgumentException; it is
            // rethrown as IOException so callers handle it with their other read errors.
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
