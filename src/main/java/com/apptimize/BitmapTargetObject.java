/*
 * JSONObject subclass that fills itself while it is being constructed. When the drawable has a
 * bitmap, it adds the width, the height and a Base64 PNG of the pixels. NO_WRAP keeps the string
 * free of line breaks.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON description of a bitmap: its size and its pixels as a base64 PNG. */
class BitmapTargetObject extends JSONObject {
    final BitmapHolderJsonConverter converter;

    BitmapTargetObject(BitmapHolderJsonConverter converter, BitmapDrawable drawable) throws JSONException {
        this.converter = converter;
        Bitmap bitmap = drawable.getBitmap();
        // Without a bitmap the object stays empty.
        if (bitmap != null) {
            put("width", bitmap.getWidth());
            put("height", bitmap.getHeight());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            put("png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
    }
}
