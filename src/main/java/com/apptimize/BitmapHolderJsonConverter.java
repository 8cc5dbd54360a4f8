/*
 * Converts a BitmapHolder to and from a JSONObject, using the injected ImageLoader to turn a
 * drawable into a URI on the way out and a URI back into a drawable on the way in. toJson writes
 * three entries: a BitmapTargetObject wrapping this converter and the drawable, the display
 * density, and the drawable's URI string. fromJson reads one URI string and rebuilds a holder from
 * whatever the loader returns for it. URI syntax failures in either direction surface as
 * JSONException, so callers handle one checked exception type.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapHolderJsonConverter implements JsonConverter<JSONObject, BitmapHolder>
{
    private static final String TAG = BitmapHolderJsonConverter.class.getSimpleName();

    /**
     * Key names and messages, decoded once at class load; each method refers to entries by index,
     * so their order must not change.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", ""
    });

    private final ImageLoader imageLoader;

    public BitmapHolderJsonConverter(ImageLoader imageLoader)
    {
        this.imageLoader = imageLoader;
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

    // XORs each character with a key picked by its position
    private static String decode(final String encoded)
    {
        // Keys repeat every five positions, so position 7 uses 7 % 5 = 2 and is XORed with 52; XOR
        // is its own inverse, so applying the same keys twice restores the input.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            final int key;
            switch (index % 5)
            {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Serializes the given BitmapHolder to a JSONObject.
     * @param param The value to serialize
     * @return The JSON representation
     * @throws JSONException If the underlying serialization fails.
     */
    @Override
    public JSONObject toJson(final BitmapHolder param) throws JSONException
    {
        final BitmapDrawable drawable = param.getDrawable();
        final JSONObject out = new JSONObject();
        out.put(STRINGS[8], new BitmapTargetObject(this, drawable));
        // Density is read from the loader's resources at call time, not cached.
        out.put(STRINGS[7], imageLoader.getResources().getDisplayMetrics().density);
        try
        {
            out.put(STRINGS[6], imageLoader.toUri(drawable).toString());
        }
        catch (URISyntaxException e)
        {
            // The URISyntaxException is replaced rather than wrapped, so only the table message
            // reaches the caller.
            throw new JSONException(STRINGS[5]);
        }

        return out;
    }

    /**
     * Deserializes the given JSONObject to a BitmapHolder
     * @param param The value to deserialize
     * @return The deserialized BitmapHolder
     * @throws JSONException If the deserialization fails
     */
    @Override
    public BitmapHolder fromJson(final JSONObject param) throws JSONException
    {
        BitmapHolder bitmapHolder = null;
        try
        {
            final URI uri = new URI(param.getString(STRINGS[2]));
            final Drawable drawable = imageLoader.getDrawable(uri);
            // A null result and a non-bitmap drawable both fail with ImageLoadException carrying
            // the URI; the second also includes the drawable's string form.
            if (!(drawable instanceof BitmapDrawable))
            {
                if (drawable == null)
                {
                    throw new ImageLoadException(STRINGS[4] + uri);
                }
                else
                {
                    throw new ImageLoadException(STRINGS[1] + uri + STRINGS[3] + drawable);
                }
            }
            else
            {
                bitmapHolder = new BitmapHolder(null, (BitmapDrawable)drawable);
            }
        }
        catch (URISyntaxException e)
        {
            throw new JSONException(STRINGS[0]);
        }
        // Every branch that does not assign a holder throws, so this never returns null.
        return bitmapHolder;
    }

    /**
     * @return The serialization type from this class
     */
    @Override
    public Class<JSONObject> getJsonType()
    {
        return JSONObject.class;
    }

    /**
     * @return The deserialization type of this class
     */
    @Override
    public Class<BitmapHolder> getValueType()
    {
        return BitmapHolder.class;
    }
}
