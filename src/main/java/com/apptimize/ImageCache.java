/*
 * Loads and caches the images named in configuration items. resolveItems turns config nodes into
 * image URIs through per-type JsonMappers that all record into one shared DrawableUriRecorder.
 * enqueue then starts a new generation, routes each uncached URI by scheme to the external
 * listener or the ImageDownloader, and tracks it in pending. Loaded bitmaps arrive through
 * onBitmapLoaded or onResponse, are stored as drawables and leave pending. Once pending is empty
 * for the current generation, the registered callback runs on the serial executor, and a newer
 * enqueue clears pending and callbacks, so results tagged with an older generation are cached but
 * dispatch nothing.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements TaskRunner, SyncedState {
    private DrawableUriRecorder store;
    /**
     * Image byte store shared with the downloader; URIs are marked used here, and evictUnused runs
     * after each completed batch.
     */
    final ImageStore memory;

    private static final String[] strings;

    static {
        // Each call site picks its message or scheme text from this table by index.
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    // XOR-decodes an obfuscated string literal with a five-value repeating key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Type names accepted by isSupported; the constructor builds a JsonMapper per name.
     */
    private static final Set<String> knownNames;
    final AppConfig appConfig;
    /**
     * Loaded drawables by URI; a URI present here is skipped by enqueue and counts as cached for
     * isCached.
     */
    Map<URI, Drawable> drawables;
    /**
     * Reverse lookup; as a WeakHashMap it drops an entry once its drawable is no longer strongly
     * held elsewhere.
     */
    Map<Drawable, URI> uris;
    RemoteSender remoteSender;
    EventTracker tracker;
    ImageRequestListener listener;
    /**
     * URIs of the current generation still waiting for a bitmap; dispatch happens only when this
     * is empty.
     */
    private Set<URI> pending;
    /**
     * Generation under which each URI was sent to the listener, read by onResponse to tag the
     * result.
     */
    private Map<URI, Integer> requestIds;
    private Map<String, JsonMapper> mappers;
    /**
     * Tasks to run when a generation completes; enqueue keeps only the newest generation's entry.
     */
    Map<Integer, List<BaseTask>> callbacks;
    private final SerialExecutor executor;
    private final Context appContext;
    /**
     * Incremented by each enqueue; every load carries the value that was current when it started.
     */
    private int generation;
    final ImageDownloader downloader;
    static final String TAG = ImageCache.class.getSimpleName();
    public static int instanceCount = 0;

    static {
        knownNames = Collections.unmodifiableSet(new ImageTypeNames());
    }

    public static boolean isSupported(String name) {
        return knownNames.contains(name);
    }

    // Marks the image at the given URI string as used in the image store.
    private void markImageUsed(String value) {
        // A malformed URI string is logged and ignored instead of being thrown.
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException error) {
            Logger.logTaggedWarningThrowable(TAG, strings[19], error);
        }
        if (uri != null) {
            this.memory.markUsed(uri);
        }
    }

    // Starts loading the single image at the given URI string.
    private void loadImage(String value) {
        this.appConfig.getServiceManager().checkService();
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException error) {
            Logger.logTaggedWarningThrowable(TAG, strings[15], error);
        }
        if (uri != null) {
            List<URI> list = new LinkedList<>();
            list.add(uri);
            // Since enqueue opens a new generation, this single-image load replaces any batch
            // callback still waiting, and NoOpTask becomes the only callback.
            enqueue(list, new NoOpTask(this));
        }
    }

    /**
     * Holds no synced state: the checksum is a constant zero, and reset, reload and save do
     * nothing.
     */
    @Override
    public long getChecksum() {
        return 0;
    }

    @Override
    public void reset() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void save() {
    }

    public ImageCache(Context context, SerialExecutor executor, ExecutorService cacheExecutor, DiskCache database, AppConfig appConfig) {
        int count = instanceCount;
        this.drawables = new HashMap();
        this.uris = new WeakHashMap();
        this.pending = new HashSet();
        this.requestIds = new HashMap();
        this.callbacks = new ConcurrentHashMap();
        this.memory = new ImageStore(this, null);
        this.generation = 0;
        // The application context's resources back every BitmapDrawable this cache creates.
        this.appContext = context.getApplicationContext();
        this.executor = executor;
        this.appConfig = appConfig;
        // If either reflective lookup fails, the tracker and the sender are both rebuilt without a
        // registered handler, so construction still succeeds.
        try {
            this.tracker = new EventTrackerBuilder(this).register(strings[12],
                    ImageCache.class.getDeclaredMethod("",
                            new Class[]{String.class})).build(appConfig.getServiceManager());
            this.remoteSender = new RemoteSenderBuilder(this).register(strings[13],
                    ImageCache.class.getDeclaredMethod("",
                            new Class[]{String.class})).build(appConfig.getServiceManager());
        } catch (NoSuchMethodException error) {
            Logger.logTaggedErrorThrowable(TAG, strings[14], error);
            this.tracker = new EventTrackerBuilder(this).build(appConfig.getServiceManager());
            this.remoteSender = new RemoteSenderBuilder(this).build(appConfig.getServiceManager());
        }
        // The downloader writes into the same memory store and reports results back through
        // DownloadCallback.
        this.downloader = new ImageDownloader(new DownloadCallback(this, null), context, cacheExecutor, database, this.memory);
        this.store = new DrawableUriRecorder(this, null);
        this.mappers = new HashMap();
        // Every mapper records into the same store, which resolveItems clears and reads back.
        for (String name : knownNames) {
            this.mappers.put(name, JsonMapper.create(this.store));
            if (count != 0) {
                break;
            }
        }
        if (BaseTask.active) {
            count++;
            instanceCount = count;
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setListener(ImageRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Converts only when value is an instance of the converter's JSON type; a value of another
     * type raises JSONException carrying the value, and resolveItems takes that as the cue to try
     * a converter chosen by declared type.
     */
    private static <S, T> void convertAndApply(JsonConverter<S, T> converter, Object value) throws JSONException {
        Logger.logUnrecordedDebug(TAG, strings[16] + converter + strings[18] + value);
        if (converter.getJsonType().isInstance(value)) {
            converter.fromJson(converter.getJsonType().cast(value));
            if (instanceCount == 0) {
                return;
            }
        }
        throw new JSONException(strings[17] + value);
    }

    /**
     * Synchronized because it clears and refills the shared store; it returns what the mappers
     * recorded during this call.
     */
    private synchronized List<URI> resolveItems(List<ConfigNode> list) {
        int count = instanceCount;
        // Only TypedConfigValue items whose type name has a mapper contribute URIs; all other
        // flattened values are passed over.
        List<ConfigValue> resolved = ConfigNode.flatten(list);
        this.store.clear();
        try {
            for (ConfigValue thing : resolved) {
                if (thing instanceof TypedConfigValue) {
                    TypedConfigValue item = (TypedConfigValue) thing;
                    if (this.mappers.containsKey(item.getTypeName())) {
                        JsonMapper handler = this.mappers.get(item.getTypeName());
                        try {
                            convertAndApply(handler,
                                    item.getValue());
                        } catch (JSONException error) {
                            // Fallback converter chosen by the item's declared type; when none
                            // exists the failure is only logged. A JSONException from this
                            // fallback reaches the outer catch and ends the whole pass.
                            JsonConverter converter = handler.converterFor(item.getDeclaredType());
                            if (converter != null) {
                                convertAndApply(converter, item.getValue());
                                if (count == 0) {
                                    continue;
                                }
                            }
                            Logger.logTaggedWarningThrowable(TAG, strings[21], error);
                        }
                    }
                }
                if (count != 0) {
                    break;
                }
            }
        } catch (JSONException | ImageLoadException exp) {
            Logger.logTaggedWarningThrowable(TAG, strings[22], exp);
        }
        Logger.logUnrecordedDebug(TAG, strings[20] + this.store.getUris());
        return this.store.getUris();
    }

    public void load(List<ConfigNode> things, BaseTask subtask) {
        List<URI> uris = resolveItems(things);
        // With no URIs, the subtask runs at once on the calling thread instead of waiting for a
        // dispatch.
        if (uris.isEmpty()) {
            subtask.run();
            if (instanceCount == 0) {
                return;
            }
        }
        enqueue(uris, subtask);
    }

    /**
     * Example: generation 3 has a callback waiting, then enqueue([a, b]) runs where a is already
     * in drawables. Generation becomes 4 and the old callback is dropped; a is skipped, b enters
     * pending and is loaded with tag 4, and dispatch waits until b arrives.
     */
    private synchronized void enqueue(List<URI> list, BaseTask callback) {
        int count = instanceCount;
        this.generation++;
        this.pending.clear();
        this.callbacks.clear();
        for (URI uri : list) {
            if (this.drawables.containsKey(uri) && count == 0) {
                continue;
            }
            Logger.logTaggedDebug(TAG, strings[11] + uri);
            this.pending.add(uri);
            String scheme = uri.getScheme();
            dispatch:
            {
                // Listener scheme: if no listener is set, the URI stays pending and nothing
                // requests it; otherwise its generation is recorded for onResponse.
                if (scheme.equals(strings[8])) {
                    if (this.listener == null) {
                        break dispatch;
                    }
                    this.requestIds.put(uri, Integer.valueOf(this.generation));
                    this.listener.requestImage(uri);
                    if (count == 0) {
                        break dispatch;
                    }
                }
                // Two schemes go to the downloader, tagged with the current generation.
                if (scheme.equals(strings[7]) || scheme.equals(strings[10])) {
                    this.downloader.download(uri, this.generation);
                    if (count == 0) {
                        break dispatch;
                    }
                }
                // This scheme needs no loading, so the URI leaves pending at once.
                if (scheme.equals(strings[9])) {
                    this.pending.remove(uri);
                    if (count == 0) {
                        break dispatch;
                    }
                }
                // Reached when no scheme branch matched; such a URI stays in pending.
                Logger.logTaggedWarning(TAG, strings[6] + uri);
            }
            if (count != 0) {
                break;
            }
        }
        // dispatchIfReady fires at once when every URI was already cached or needed no load.
        this.callbacks.put(Integer.valueOf(this.generation), new ArrayList());
        this.callbacks.get(Integer.valueOf(this.generation)).add(callback);
        dispatchIfReady(this.generation);
    }

    /**
     * Ignores stale generations; for the current one it waits until pending is empty, then posts
     * CallbackDispatchTask on the serial executor and evicts unused images.
     */
    private synchronized void dispatchIfReady(int i) {
        if (i != this.generation) {
        } else if (this.pending.isEmpty()) {
            this.executor.execute(new CallbackDispatchTask(this, i));
            this.memory.evictUnused();
        }
    }

    /**
     * Wraps the bitmap with the app's resources, marks the URI used, records both mappings and
     * takes the URI out of pending.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.memory.markUsed(uri);
        this.drawables.put(uri, drawable);
        this.uris.put(drawable, uri);
        this.pending.remove(uri);
    }

    /**
     * A bitmap tagged with an older generation is cached, but dispatchIfReady then does nothing.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int generation) {
        Logger.logTaggedInfo(TAG, strings[27] + uri);
        cacheBitmap(uri, bitmap);
        dispatchIfReady(generation);
    }

    /**
     * Accepts only input with the expected prefix and passes the rest to StringBytes.decode; any
     * other input raises IOException naming it.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (dataUri.startsWith(strings[24])) {
            return StringBytes.decode(dataUri.substring(strings[26].length()));
        }
        throw new IOException(strings[25] + dataUri);
    }

    /**
     * Handles a listener reply carrying image data and its URI. The raw bytes are saved to memory
     * before the URI is checked, so a reply for a URI never sent to the listener is stored but
     * only logged. Every failure is logged at info level and none propagates.
     */
    public void onResponse(JSONObject response) {
        try {
            byte[] data = decodeDataUri(response.getString(strings[5]));
            // BitmapFactory returns null for bytes it cannot decode, and that null is passed on
            // unchanged.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(response.getString(strings[0]));
            this.memory.save(uri, data);
            if (this.requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, this.requestIds.get(uri).intValue());
                if (instanceCount == 0) {
                    return;
                }
            }
            Logger.logTaggedInfo(TAG, strings[3] + uri);
        } catch (JSONException error) {
            Logger.logTaggedInfoThrowable(TAG, strings[4], error);
        } catch (IOException e) {
            Logger.logTaggedInfoThrowable(TAG, strings[2], e);
        } catch (URISyntaxException e) {
            Logger.logTaggedInfoThrowable(TAG, strings[1], e);
        }
    }

    @Override
    public void prefetch(BaseConfig context, BaseTask subtask) {
        load(context.getItems(), subtask);
    }

    /**
     * Uses only bitmaps the downloader already holds: missing ones are logged and skipped, and the
     * subtask then runs on this thread without any request being made.
     */
    @Override
    public void applyCached(BaseConfig context, BaseTask subtask) {
        int count = instanceCount;
        for (URI uri : resolveItems(context.getItems())) {
            Bitmap image = this.downloader.getCachedBitmap(uri);
            if (image == null) {
                Logger.logTaggedWarning(TAG, String.format(strings[23], new Object[]{uri}));
                if (count == 0) {
                    continue;
                }
            }
            cacheBitmap(uri, image);
            if (count != 0) {
                break;
            }
        }
        subtask.run();
    }

    public ImageLoader newLoader() {
        return new DrawableRegistry(this, null);
    }

    /**
     * True only when every resolved URI is in drawables, so an item list yielding no URIs counts
     * as cached; resolving also refills the shared store.
     */
    public synchronized boolean isCached(List<ConfigNode> things) {
        int count = instanceCount;
        for (URI uri : resolveItems(things)) {
            if (!this.drawables.containsKey(uri)) {
                return false;
            }
            if (count != 0) {
                break;
            }
        }
        return true;
    }
}
