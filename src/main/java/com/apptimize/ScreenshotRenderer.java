/*
 * draw renders a view into an ARGB_8888 bitmap sized to the view times scale. encode compresses
 * that bitmap losslessly into an in-memory PNG and records its bounds and the scale.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

// Draws views into bitmaps and encodes them as PNG.
class ScreenshotRenderer {
    Bitmap draw(View view, double scale) {
        // Truncates toward zero and then floors at 1, since createBitmap rejects zero sizes: a
        // view 1 px wide at scale 0.5 still gives a 1 px wide bitmap.
        int width = Math.max(1, (int) (view.getWidth() * scale));
        int height = Math.max(1, (int) (view.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the same factor makes the full view fit the smaller bitmap.
        canvas.scale((float) scale, (float) scale);
        view.draw(canvas);
        return bitmap;
    }

    ScreenshotData encode(Bitmap bitmap, double scale) {
        ScreenshotData data = new ScreenshotData(this);
        data.bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        data.scale = scale;
        data.stream = new ByteArrayOutputStream();
        // compress returns false on failure, and the flag is kept so the caller can decide, as
        // ScreenCapture.buildShot does.
        data.encoded = bitmap.compress(Bitmap.CompressFormat.PNG, 100, data.stream);
        return data;
    }
}
