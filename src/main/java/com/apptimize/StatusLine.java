/*
 * Parses a status line into a numeric code and a message, and prints it back. parse accepts either
 * of two prefixes from a decoded table, reads three characters after the prefix as the code and
 * takes the text after one space as the message. It reports bad input as a ProtocolException;
 * toString joins code and message with a space.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

    public final int code;
    public final String message;
    private static final String[] strings;

    static {
        // Decodes the XOR-obfuscated string table with a rotating five-value key.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public StatusLine(int errorCode, String reason) {
        this.code = errorCode;
        this.message = reason;
    }

    public static StatusLine parse(final String trimmed) {
        try {
            final int flag = RuntimeFlags.flag;
            if (trimmed == null) return null;
            final boolean prefixed = trimmed.startsWith(strings[2]);
            // After the first prefix, index 8 must hold a space, so a line shorter than 9
            // characters, or with another character there, fails here.
            if (prefixed && (trimmed.length() < 9 || trimmed.charAt(8) != ' ')) {
                throw new ProtocolException(strings[6] + trimmed);
            }
            final int codeStart;
            // The code starts at 9 after the first prefix and at 4 after the second; with a
            // nonzero RuntimeFlags.flag neither branch is taken and the line is rejected.
            if (prefixed && flag == 0) {
                codeStart = 9;
            } else if (trimmed.startsWith(strings[5]) && flag == 0) {
                codeStart = 4;
            } else {
                throw new ProtocolException(strings[1] + trimmed);
            }

            // The code needs three characters, so codeStart 9 requires at least 12.
            if (trimmed.length() < codeStart + 3) {
                throw new ProtocolException(strings[4] + trimmed);
            }
            // Parse status code number
            int code;
            try {
                code = Integer.parseInt(trimmed.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException(strings[0] + trimmed);
            }

            // Parse status message
            String message;
            // A line of exactly codeStart + 3 characters gets an empty message. Otherwise a space
            // must follow the code: with codeStart 9, "404" at 9–11 followed by " Not Found" gives
            // code 404 and message "Not Found".
            if (trimmed.length() <= codeStart + 3) {
                // No status message.
                message = "";
            } else {
                // Make sure there is a space between the status code and status message
                if (trimmed.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(strings[3] + trimmed);
                }
                message = trimmed.substring(codeStart + 4);
            }
            return new StatusLine(code, message);
        } catch (Throwable thrown) {
            // Every failure, including the checked ProtocolException, is rethrown unchanged, so
            // callers receive it even though parse declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(code);
        // An empty message still adds the space, so code 200 with message "" prints as "200 ".
        if (message != null) {
            result.append(' ')
                    .append(message);
        }
        return result.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
