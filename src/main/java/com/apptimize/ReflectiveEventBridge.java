/*
 * Looks up an optional class by name once, in the constructor, and caches two of its methods: one
 * taking a String and a Map, and one taking a String and a String array. trackEvent and
 * trackMetrics forward to them by reflection, but only when both lookups succeeded; otherwise they
 * return without doing anything. Reflection failures during a call are logged, not thrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Forwards events by reflection to an optional class that may be missing at runtime.
 */
public class ReflectiveEventBridge implements ExternalTracker {
    private static final String[] strings;
    private static final String logTag = ReflectiveEventBridge.class.getSimpleName();
    private Method arrayMethod;
    private Method mapMethod;
    private boolean available;

    public ReflectiveEventBridge() {
        boolean trackerFlag = ReflectiveEventTracker.enabled;
        try {
            // A missing class and a missing method are logged separately, and either one leaves at
            // least one method null.
            final Class<?> cls = Class.forName(strings[5]);
            mapMethod = cls.getDeclaredMethod(strings[2], String.class, Map.class);
            arrayMethod = cls.getDeclaredMethod(strings[4], String.class, String[].class);
            Logger.logTaggedInfo(logTag, strings[7]);
        } catch (ClassNotFoundException e) {
            Logger.logTaggedInfo(logTag, strings[6]);
        } catch (NoSuchMethodException e) {
            Logger.logTaggedError(logTag, strings[3]);
        } finally {
            // This is computed in finally so it is set on every path; if only the second lookup
            // fails, mapMethod is non-null yet available stays false.
            available = mapMethod != null && arrayMethod != null;
        }
        if (BaseTask.ready) {
            ReflectiveEventTracker.enabled = !trackerFlag;
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getName() {
        return strings[10];
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> map) {
        if (!available) {
            return;
        }
        try {
            // The receiver is null, so the looked-up methods must be static; exceptions other than
            // the two caught here, such as IllegalArgumentException, propagate to the caller.
            mapMethod.invoke(null, eventName, map);
        } catch (IllegalAccessException e) {
            Logger.logTaggedError(logTag, strings[0]);
        } catch (InvocationTargetException e) {
            Logger.logTaggedError(logTag, strings[1]);
        }
    }

    @Override
    public void trackMetrics(String eventName, String[] array) {
        if (!available) {
            return;
        }
        try {
            arrayMethod.invoke(null, eventName, array);
        } catch (IllegalAccessException e) {
            // InvocationTargetException means the target method itself threw, and it is logged
            // under a separate message from an access failure.
            Logger.logTaggedError(logTag, strings[8]);
        } catch (InvocationTargetException e) {
            Logger.logTaggedError(logTag, strings[9]);
        }
    }

    static {
        final String[] obfStrings = new String[11];
        {
            {
                                    /*0*/
                obfStrings[0] = "".intern();
                                    /*1*/
                obfStrings[1] = "".intern();
                                    /*2*/
                obfStrings[2] = "".intern();
                                    /*3*/
                obfStrings[3] = "".intern();
                                    /*4*/
                obfStrings[4] = "".intern();
                                    /*5*/
                obfStrings[5] = "".intern();
                                    /*6*/
                obfStrings[6] = "".intern();
                                    /*7*/
                obfStrings[7] = "".intern();
                                    /*8*/
                obfStrings[8] = "".intern();
                                    /*9*/
                obfStrings[9] = "".intern();
                                    /*10*/
                obfStrings[10] = "".intern();
            }
            strings = obfStrings;
        }
    }
}
