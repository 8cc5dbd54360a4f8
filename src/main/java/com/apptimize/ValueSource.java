/*
 * Registers named providers in the constructor and evaluates one on each read, so values such as
 * the locale reflect the moment of reading. getValue reads one key, and getAllValues evaluates
 * every provider into a new map.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Device and app facts that targeting conditions can read, computed when read. */
public class ValueSource {
    /**
     * Computes one value when asked.
     */
    interface Provider {
        Object get();
    }

    /**
     * Insertion-ordered; put replaces any provider already registered under the same key.
     */
    private final Map<String, Provider> providers = new LinkedHashMap<>();

    public ValueSource(final Context context, final String appVersion, final String sdkVersion) {
        put("systemName", new Provider() { public Object get() { return "Android"; } });
        put("systemVersion", new Provider() { public Object get() { return Build.VERSION.RELEASE; } });
        // An Integer, unlike the other values, which are strings.
        put("apiLevel", new Provider() { public Object get() { return Build.VERSION.SDK_INT; } });
        put("deviceModel", new Provider() { public Object get() { return Build.MODEL; } });
        put("deviceManufacturer", new Provider() { public Object get() { return Build.MANUFACTURER; } });
        put("appPackage", new Provider() { public Object get() { return context.getPackageName(); } });
        put("appVersion", new Provider() { public Object get() { return appVersion; } });
        put("sdkVersion", new Provider() { public Object get() { return sdkVersion; } });
        // With a default locale of en_US, locale is "en_US", language is "en" and country is "US".
        put("locale", new Provider() { public Object get() { return Locale.getDefault().toString(); } });
        put("language", new Provider() { public Object get() { return Locale.getDefault().getLanguage(); } });
        put("country", new Provider() { public Object get() { return Locale.getDefault().getCountry(); } });
    }

    void put(String key, Provider provider) {
        providers.put(key, provider);
    }

    public boolean containsKey(String key) {
        return providers.containsKey(key);
    }

    public Object getValue(String key) {
        Provider p = providers.get(key);
        // Null both for an unknown key and for a provider that returns null; containsKey tells the
        // two apart.
        return p != null ? p.get() : null;
    }

    /** All current values, as the general settings. */
    public Map<String, Object> getAllValues() {
        // A HashMap, so the registration order is not kept.
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, Provider> e : providers.entrySet()) {
            all.put(e.getKey(), e.getValue().get());
        }
        return all;
    }
}
