/*
 * Contract the image converters use to turn a drawable into a URI and a URI back into a drawable.
 * It also exposes the resources to load with and a register call for drawables.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/** Resolves drawables to URIs and back for the image converters. */
interface ImageLoader {
    Resources getResources();

    URI toUri(Drawable drawable) throws URISyntaxException;

    Drawable getDrawable(URI location);

    void register(Drawable drawable);
}
