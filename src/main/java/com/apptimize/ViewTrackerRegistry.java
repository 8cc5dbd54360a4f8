/*
 * Registry of ExpectedCallSpec trackers, keyed first by owning class name and then by spec key,
 * used to hook target methods and to gather JSON data from views. register stores a spec;
 * registerAndBind also resolves its target method and installs a HookCallback through
 * HookRegistry; bind does the same for a given method. find and collectViewData walk a class and
 * its superclasses, so trackers registered on a base view class also apply to its subclasses.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTrackerRegistry {
    private static final String[] messages;
    public static final String TAG;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
        TAG = ViewTrackerRegistry.class.getSimpleName();
    }

    /**
     * The outer key is a Class.getName value and the inner key is the spec key; a second spec with
     * the same class and key replaces the first.
     */
    private final Map<String, Map<String, ExpectedCallSpec<?, ?, ?>>> trackersByClass;
    private ViewEventListener listener;

    // Decodes an entry of the XOR-encoded string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static void warnIfDrawable(ExpectedCallSpec<?, ?, ?> spec) {
        Class<?> rawType = spec.getValueType().getRawClass();
        // The check uses isAssignableFrom on the raw value type, so subclasses of Drawable or
        // WrappedDrawable count too. It only logs an error, and only when ImageCache does not
        // support the key; registration still proceeds.
        if ((Drawable.class.isAssignableFrom(rawType) || WrappedDrawable.class.isAssignableFrom(rawType)) && !ImageCache.isSupported(spec.getKey())) {
            Logger.logError(TAG, messages[0] + spec.getKey() + messages[1]);
        }
    }

    public ViewTrackerRegistry() {
        trackersByClass = new HashMap<String, Map<String, ExpectedCallSpec<?, ?, ?>>>();
    }

    public ExpectedCallSpec register(ExpectedCallSpec<?, ?, ?> spec) {
        int flow = FlowCounter.count;
        String className = spec.getTarget().getOwner().getName();
        warnIfDrawable(spec);

        // Creates the per-class map on first use so the following put never meets null.
        if (!trackersByClass.containsKey(className)) {
            trackersByClass.put(className, new HashMap<String, ExpectedCallSpec<?, ?, ?>>());
        }

        trackersByClass.get(className).put(spec.getKey(), spec);
        // When FlowSwitch.enabled is set, each registration raises the shared FlowCounter.count by
        // one, which bindMethod and collectViewData read.
        if (FlowSwitch.enabled) {
            flow++;
            FlowCounter.count = flow;
        }
        return spec;
    }

    /**
     * A null method is only logged at debug level. With a listener set, the hook is installed and
     * the method is stored on the spec. The error log is reached when no listener is set or
     * FlowCounter.count is nonzero.
     */
    private void bindMethod(ExpectedCallSpec<?, ?, ?> spec, Method method) {
        if (method == null) {
            Logger.logUnrecordedDebug(TAG, messages[6] + spec);
            return;
        }
        if (listener != null) {
            HookRegistry.addHookIfUnlocked(method, new HookCallback(listener, spec, method));
            spec.setMethod(method);
            if (FlowCounter.count == 0) {
                return;
            }
        }
        Logger.logError(TAG, messages[7]);
    }

    /**
     * Registration comes first, so the spec stays findable even when its target method cannot be
     * resolved; that failure is logged as a warning and the spec is still returned.
     */
    public <S, T, V> ExpectedCallSpec<S, T, V> registerAndBind(ExpectedCallSpec<S, T, V> spec) {
        register(spec);

        try {
            Method method = spec.getTarget().getMethod();
            bindMethod(spec, method);
        } catch (NoSuchMethodException ex) {
            Logger.logWarningThrowable(TAG, messages[2] + spec.getKey(), ex);
        }

        return spec;
    }

    public void bind(ExpectedCallSpec<?, ?, ?> spec, Method method) {
        bindMethod(spec, method);
    }

    /**
     * Searches from sender's runtime class, so sender must not be null; a key registered for
     * android.view.View is found for a TextView unless TextView has its own entry with that key.
     */
    public ExpectedCallSpec<?, ?, ?> find(Object sender, String key) {
        Class<?> clazz = sender.getClass();
        return findInHierarchy(clazz, key);
    }

    /**
     * The nearest class wins: the walk stops at the first class whose map holds the key, and
     * returns null once getSuperclass passes Object.
     */
    private ExpectedCallSpec<?, ?, ?> findInHierarchy(Class<?> clazz, String key) {
        if (clazz == null) {
            return null;
        }

        String name = clazz.getName();
        Map<String, ExpectedCallSpec<?, ?, ?>> entry = trackersByClass.get(name);
        if (entry != null && entry.containsKey(key)) {
            return entry.get(key);
        }

        return findInHierarchy(clazz.getSuperclass(), key);
    }

    /**
     * While FlowCounter.count is zero, this walks from the view's class up through its
     * superclasses and appends one JSONObject per tracker that yields data, so subclass entries
     * come before base-class ones.
     */
    public JSONArray collectViewData(View view) {
        int flow = FlowCounter.count;
        Class<?> clazz = view.getClass();
        JSONArray treeArray = new JSONArray();

        while (clazz != null) {
            String name = clazz.getName();
            Map<String, ExpectedCallSpec<?, ?, ?>> e = trackersByClass.get(name);

            if (e != null || flow != 0) {
                for (ExpectedCallSpec spec : e.values()) {
                    try {
                        JSONObject collection = spec.collect(view);
                        // Null results are logged at info level and, while the counter is zero,
                        // left out of the array.
                        if (collection != null) {
                            treeArray.put(collection);
                        } else {
                            Logger.logInfo(TAG, String.format(messages[5], spec.getKey(), view));
                            if (flow != 0) {
                                treeArray.put(collection);
                            }
                        }
                    } catch (JSONException ex) {
                        // A JSON failure is logged and the loop moves on to the next tracker, so
                        // one failing tracker does not drop the others.
                        Logger.logInfoThrowable(TAG, String.format(messages[4], spec.getKey(), view), ex);
                    } catch (ImageLoadException ex) {
                        // An UnsupportedDrawableException is skipped without logging unless
                        // LogOptions.includeUnsupported is set; other image load failures are
                        // logged at debug level.
                        if ((ex instanceof UnsupportedDrawableException)) {
                            if (!LogOptions.includeUnsupported) {
                                if (flow == 0) {
                                    continue;
                                }
                            }
                        }

                        Logger.logDebugThrowable(TAG, String.format(messages[3], spec.getKey(), view), ex);
                    }

                    if (flow != 0) break;
                }
            }

            clazz = clazz.getSuperclass();
            if (flow != 0) break;
        }

        return treeArray;
    }

    /**
     * Must be called before registerAndBind or bind for hooks to be installed; a later call does
     * not hook methods that were bound earlier.
     */
    public void setListener(ViewEventListener listener) {
        this.listener = listener;
    }
}
