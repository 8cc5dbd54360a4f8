/*
 * Holds the output of one screenshot render: the bounds, a byte stream, a scale factor and an
 * encoded flag. It starts unencoded at scale 1.0, with bounds and stream still null.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ScreenshotData {
    public static boolean debug;
    public Rect bounds;
    public boolean encoded;
    public double scale;
    public ByteArrayOutputStream stream;
    final ScreenshotRenderer outer;

    public ScreenshotData(ScreenshotRenderer renderer) {
        this.outer = renderer;
        this.encoded = false;
        this.scale = 1.0d;
    }
}
