/*
 * Maps drawables to URIs and back, keeping both maps in the ImageCache it wraps. toUri gives each
 * new drawable a URI whose scheme-specific part is the number of URIs issued so far. register
 * stores the drawable under that URI, and getDrawable looks it up again. Each method except
 * getResources locks on the cache object, so the uri map and the drawable map are updated under
 * one lock.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableRegistry implements ImageLoader {

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException{
        synchronized(cache) {
            // A drawable seen before keeps its first URI, so repeated calls return the same value.
            if(cache.uris.containsKey(drawable))
                return cache.uris.get(drawable);
            // The new number is the current count of mapped drawables: with three already mapped,
            // the new one gets the part "3".
            int size = cache.uris.size();

            // strings[0] becomes the URI scheme unless it is empty, in which case the URI is built
            // with no scheme.
            URI uri = new URI(strings[0].isEmpty() ? null : strings[0], Integer.toString(size), null);
            cache.uris.put(drawable, uri);
            return uri;
        }
    }

    @Override
    public void register(Drawable drawable) {
        synchronized(cache) {
            try{
                // toUri locks the same cache again from inside this block, which works because
                // Java monitors are reentrant.
                cache.drawables.put(toUri(drawable), drawable);
            }
            catch(URISyntaxException e) {
                // The checked URISyntaxException is logged and rethrown unchecked because register
                // declares no checked exception.
                Logger.logError(ImageCache.TAG, strings[1]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable getDrawable(URI location) {
        synchronized(cache) {
            // Only drawables passed to register can be found here; toUri on its own fills the uri
            // map but not the drawable map.
            return cache.drawables.get(location);
        }
    }

    /**
     * Two entries: index 0 is the scheme used by toUri and index 1 is the message logged when
     * register fails.
     */
    private static final String[] strings;
    static {
        // Runs once at class load. counter picks the step: at -1 the default branch fills slot 0
        // and moves to slot 1, then at 0 case 0 fills slot 1 and publishes the array as strings.
        String[] buffer = new String[2];
        String[] target = buffer;
        int offset = 0;
        String base = "";
        int counter = -1;

        loop:
        while (true) {
            int current = counter;
            char[] chars = base.toCharArray();
            int length = chars.length;
            int cursor = 0;
            int count = length;
            char[] data = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                if (state == 0) {
                    char[] work = data;
                    int slot = cursor;
                    while (true) {
                        char ch = work[slot];
                        int key;
                        switch (cursor % 5) {
                            case 0:
                                key = 40;
                                break;
                            case 1:
                                key = 69;
                                break;
                            case 2:
                                key = 98;
                                break;
                            case 3:
                                key = 57;
                                break;
                            default:
                                key = 110;
                                break;
                        }
                        work[slot] = (char) (ch ^ key);
                        cursor++;
                        if (count != 0) {
                            break;
                        }
                        work = data;
                        slot = count;
                    }
                    state = 1;
                    continue;
                }

                // Once cursor has reached the char count, the chars become an interned String and
                // counter decides which slot it goes into.
                if (count <= cursor) {
                    String value = new String(data).intern();

                    switch (current) {
                        case 0:
                            target[offset] = value;
                            strings = buffer;
                            break loop;

                        default:
                            target[offset] = value;
                            target = buffer;
                            offset = 1;
                            base = "";
                            counter = 0;
                            continue loop;
                    }
                }
                state = 0;
            }
        }
    }

    @Override
    public Resources getResources() {
        // Delegates straight to the cache without taking the lock.
        return cache.getResources();
    }

    private DrawableRegistry(ImageCache cache) {
        this.cache = cache;
    }

    DrawableRegistry(ImageCache cache, ImageCacheAccess access) {
        this(cache);
    }

    /**
     * Holds both maps and is also the lock object for toUri, register and getDrawable.
     */
    final ImageCache cache;
}
