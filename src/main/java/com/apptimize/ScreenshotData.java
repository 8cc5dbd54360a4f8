package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ScreenshotData {
    public static boolean debug;
    public Rect bounds;
    public boolean flag;
    public double scale;
    public ByteArrayOutputStream stream;
    final ScreenshotRenderer outer;

    public ScreenshotData(ScreenshotRenderer renderer) {
        this.outer = renderer;
        this.flag = false;
        this.scale = 1.0d;
    }
}
