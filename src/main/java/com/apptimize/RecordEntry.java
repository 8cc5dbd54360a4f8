/*
 * Builds a JSONObject snapshot of one variant. The constructor keeps the holder, ID, serializer
 * and evaluation context as package-visible fields, then writes three entries: the ID as a long,
 * and the serializer's added and removed output for that context. The entries are computed once
 * here; nothing in this class rewrites them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class RecordEntry extends JSONObject
{
    final VariantStateHolder holder;
    final Long variantId;
    final ChangeSerializer variant;
    final EvaluationContext state;

    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", ""
    });

    RecordEntry(final VariantStateHolder holder, final Long variantId, final ChangeSerializer variant, final EvaluationContext state) throws JSONException
    {
        this.holder = holder;
        this.variantId = variantId;
        this.variant = variant;
        this.state = state;
        // variantId must be non-null: longValue() on a null Long throws NullPointerException
        // before any entry is written.
        put(STRINGS[2], this.variantId.longValue());
        // Both serializer calls receive the same context, with added written before removed.
        put(STRINGS[1], this.variant.serializeAdded(this.state));
        put(STRINGS[0], this.variant.serializeRemoved(this.state));
    }

    private static String[] decodeAll(final String[] encoded)
    {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    // XORs each character with a key picked by its position; the first character is always transformed
    private static String decode(final String encoded)
    {
        // Keys repeat with period five, so position 6 uses key 24 because 6 % 5 = 1.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            final int key;
            switch (index % 5)
            {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
