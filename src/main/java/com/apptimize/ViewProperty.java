/*
 * Describes a property by its owner class, argument type and setter name, and finds the setter and
 * matching getter by reflection. Both factory methods build the same kind of object, and getGetter
 * derives the getter names from the setter name.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A view property reached by its setter (owner class, argument type, setter name) and the matching getter.
public class ViewProperty<S, T> {
    private final Class<S> owner;
    private final Class<T> argumentType;
    private final String setterName;

    private ViewProperty(Class<S> owner, Class<T> argumentType, String setterName) {
        this.owner = owner;
        this.argumentType = argumentType;
        this.setterName = setterName;
    }

    public static <S, T> ViewProperty<S, T> forMethod(Class<S> owner, Class<T> argumentType, String setterName) {
        return new ViewProperty<S, T>(owner, argumentType, setterName);
    }

    public static <S, T> ViewProperty<S, T> create(Class<S> owner, Class<T> argumentType, String setterName) {
        return forMethod(owner, argumentType, setterName);
    }

    public Class<S> getOwner() {
        return owner;
    }

    public String getName() {
        return setterName;
    }

    public Method getMethod() throws NoSuchMethodException {
        // Finds public methods only, inherited ones included. Throws NoSuchMethodException when no
        // public setter takes exactly this argument type.
        return owner.getMethod(setterName, argumentType);
    }

    // setX pairs with getX or isX.
    Method getGetter() throws NoSuchMethodException {
        // Strips a leading set, so setAlpha gives Alpha and then tries getAlpha before isAlpha. A
        // name without set is used whole, so foo tries getfoo and then isfoo.
        String base = setterName.startsWith("set") ? setterName.substring(3) : setterName;
        try {
            return owner.getMethod("get" + base);
        } catch (NoSuchMethodException e) {
            // Tried only when there is no public no-argument get method. If this lookup also
            // fails, its exception propagates.
            return owner.getMethod("is" + base);
        }
    }
}
