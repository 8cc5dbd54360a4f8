/*
 * Static helpers for two jobs, in a class that is never instantiated. check rejects arguments that
 * cannot be serialized before they go to another process. toBytes and toLong turn values made of
 * maps, lists, other collections and scalars into a canonical text and its Adler32 checksum.
 * Because append sorts map keys and set elements, equal states built in different orders give the
 * same bytes and checksum.
 */
package com.apptimize;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/**
 * Checks arguments sent to other processes and computes order-independent checksums of state.
 */
public final class ArgumentChecker {
    private ArgumentChecker() {
    }

    // Arguments travel in a Bundle, so each must be serializable.
    public static void check(Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            // Null elements pass; the first non-serializable element throws, with its class name
            // as the message.
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }

    public static byte[] toBytes(Object value) {
        StringBuilder out = new StringBuilder();
        append(out, value);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    public static long toLong(Object value) {
        Adler32 checksum = new Adler32();
        update(checksum, toBytes(value));
        // Adler32 yields an unsigned 32-bit value, so the result always lies between 0 and
        // 4294967295.
        return checksum.getValue();
    }

    // Writes a canonical form: map entries and set elements sorted, so equal content gives equal bytes.
    private static void append(StringBuilder out, Object value) {
        if (value instanceof Map) {
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are compared as strings, so two keys with the same String.valueOf form
                // collapse into one entry, and the later one in iteration wins.
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            out.append('{');
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                // Each entry and item is followed by a comma, including the last one: {b=2, a=[1,
                // 2]} becomes {a:[1,2,],b:2,}.
                out.append(entry.getKey()).append(':');
                append(out, entry.getValue());
                out.append(',');
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                append(out, item);
                out.append(',');
            }
            out.append(']');
        } else if (value instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                StringBuilder part = new StringBuilder();
                append(part, item);
                parts.add(part.toString());
            }
            java.util.Collections.sort(parts);
            out.append('(').append(String.join(",", parts)).append(')');
        } else {
            out.append(value);
        }
    }
}
