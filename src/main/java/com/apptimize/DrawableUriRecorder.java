/*
 * Stands in as an image loader that never loads anything. Each getDrawable call appends the
 * requested URI to a list, duplicates included, and returns one shared 1x1 placeholder. Callers
 * later read which URIs were asked for through getUris and reset the list with clear.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns a placeholder for any requested Drawable and keeps the list of requested URIs.
 */
class DrawableUriRecorder implements ImageLoader {
    private List<URI> uris;
    private BitmapDrawable placeholderDrawable;
    private Bitmap placeholderBitmap;
    final ImageCache owner;

    DrawableUriRecorder(ImageCache owner) {
        this.owner = owner;

        this.uris = new ArrayList<URI>();

        // owner is assigned first because building the placeholder drawable calls getResources,
        // which reads owner.
        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        this.placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    DrawableUriRecorder(ImageCache owner, ImageCacheAccess access) {
        this(owner);
    }

    public synchronized void clear() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        // Returns a copy, so later requests or clear calls do not change the list the caller
        // holds.
        return new ArrayList<>(uris);
    }

    @Override
    public void register(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable getDrawable(URI location) {
        // When Drawable requested, we simply record the URI, and return placeholder
        uris.add(location);
        return placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return owner.getResources();
    }
}
