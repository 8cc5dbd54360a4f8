/*
 * Describes one view property for the visual editor: reads it through the target's getter, writes
 * it through the bound setter or the target's own method, and renders it as JSON with key, name,
 * value type, flag bits and value. Reflection failures become JSONException, so callers handle
 * only JSON and image errors.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

// One settable view property: its key, flags, value type and setter (S: view class, T: setter argument, V: value).
public class ExpectedCallSpec<S, T, V> {
    private final String key;
    private final Flags flags;
    private final TypeTokens<V> valueType;
    private final ViewProperty<S, T> target;
    /**
     * Volatile because the hooked setter is bound after construction and read by setValue,
     * possibly on another thread.
     */
    private volatile Method method;

    private ExpectedCallSpec(String key, Flags flags, TypeTokens<V> valueType, ViewProperty<S, T> target) {
        this.key = key;
        this.flags = flags;
        this.valueType = valueType;
        this.target = target;
    }

    public static <S, T, V> ExpectedCallSpec<S, T, V> create(String key, Flags flags, TypeTokens<V> valueType, ViewProperty<S, T> target) {
        return new ExpectedCallSpec<S, T, V>(key, flags, valueType, target);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return target.getName();
    }

    public TypeTokens<V> getValueType() {
        return valueType;
    }

    public ViewProperty<S, T> getTarget() {
        return target;
    }

    // The hooked setter, once bound.
    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    // The property's current value on the view, read through its getter.
    public Object getValue(View view) throws JSONException, ImageLoadException {
        try {
            return target.getGetter().invoke(view);
        } catch (ReflectiveOperationException e) {
            // The reflective failure's text becomes the JSON exception message; the original
            // exception is not attached.
            throw new JSONException(String.valueOf(e));
        }
    }

    // Sets the value through the setter without it counting as a hooked call.
    public void setValue(View view, Object value) throws JSONException, ImageLoadException {
        try {
            // Falls back to the target's own method until a hooked setter is bound.
            Method setter = method != null ? method : target.getMethod();
            HookRegistry.callUnhooked(setter, view, value);
        } catch (ReflectiveOperationException e) {
            throw new JSONException(String.valueOf(e));
        }
    }

    // The description of the property on the view for the visual editor.
    public JSONObject collect(View view) throws JSONException, ImageLoadException {
        Object value = JSONObject.wrap(getValue(view));
        // A null from wrap makes the property absent: the caller gets null instead of an object.
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("name", getName());
        json.put("type", valueType.getRawClass().getName());
        json.put("flags", flags.bits);
        json.put("value", value);
        return json;
    }

    @Override
    public String toString() {
        // Example: key alpha with owner class android.view.View and name setAlpha gives
        // alpha:android.view.View.setAlpha.
        return key + ":" + target.getOwner().getName() + "." + getName();
    }
}
