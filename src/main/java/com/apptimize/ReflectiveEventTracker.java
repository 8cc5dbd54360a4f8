/*
 * Forwards events and metrics to a tracker library located at runtime by reflection. The
 * constructor looks up the class and its track and session methods and fixes available from
 * whether both exist. On the first call, trackEvent and trackMetrics go through ensureReady, which
 * reads a static map field on that class to pick an existing tracker instance, fetches its session
 * and resolves the session's two-argument track method. The tracker is then cached for later
 * calls, and errorLogged keeps the lookup error log to one entry per instance.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReflectiveEventTracker implements ExternalTracker
{
    private static final String TAG = ReflectiveEventTracker.class.getSimpleName();

    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Shared across all instances: when true, findInstance stops after the first inner map value.
     */
    public static boolean enabled;

    private Class<?> trackerClass;
    private Method sessionMethod;
    private Method trackMethod;
    private Method sessionTrackMethod;
    private Object session;
    private Object tracker;

    private boolean available;
    private boolean errorLogged;

    public ReflectiveEventTracker()
    {
        try
        {
            // A missing class is logged as info and a missing method as an error; either way
            // trackMethod or sessionMethod stays null, so available ends up false.
            trackerClass = Class.forName(STRINGS[5]);
            trackMethod = trackerClass.getDeclaredMethod(STRINGS[7], String.class, Map.class);
            sessionMethod = trackerClass.getDeclaredMethod(STRINGS[4]);
            Logger.logTaggedInfo(TAG, STRINGS[8]);
        }
        catch (ClassNotFoundException e)
        {
            Logger.logTaggedInfo(TAG, STRINGS[6]);
        }
        catch (NoSuchMethodException e)
        {
            Logger.logTaggedError(TAG, STRINGS[9]);
        }
        finally
        {
            // Runs on every path out of the try, so available reflects whichever methods were
            // actually found.
            available = (trackMethod != null) && (sessionMethod != null);
            errorLogged = false;
        }

        if (enabled)
        {
            RuntimeFlags.toggle = !RuntimeFlags.toggle;
        }
    }

    private static String[] decodeAll(final String[] encoded)
    {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    // XORs each character with a key picked by its position
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            final int key;
            switch (index % 5)
            {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Reads a static field (get(null)) holding a map whose values are maps, and returns the first
     * inner value in iteration order, or null when all inner maps are empty. A null field or a
     * different shape raises an exception that ensureReady catches.
     */
    private Object findInstance() throws NoSuchFieldException, IllegalAccessException
    {
        final List<Object> instances = new ArrayList<Object>();
        final Field clientField = trackerClass.getDeclaredField(STRINGS[1]);
        // A private field must be made accessible first, or get throws IllegalAccessException.
        if (!clientField.isAccessible())
        {
            clientField.setAccessible(true);
        }
        final Map<?, ?> clients = (Map<?, ?>)clientField.get(null);
        for (final Object clientMap : clients.values())
        {
            for (final Object o : ((Map<?, ?>)clientMap).values())
            {
                instances.add(o);

                if (enabled)
                {
                    break;
                }
            }
            if (enabled)
            {
                break;
            }
        }

        if (!instances.isEmpty())
        {
            return instances.get(0);
        }
        else
        {
            return null;
        }
    }

    private boolean ensureReady()
    {
        String exceptionMessage = null;
        // Once a tracker has been found, later calls skip reflection entirely and report ready.
        if (tracker == null)
        {
            try
            {
                tracker = findInstance();
                if (tracker != null)
                {
                    session = sessionMethod.invoke(tracker);
                    resolveSessionMethod(session);
                }
            }
            catch (Exception e)
            {
                exceptionMessage = e.getLocalizedMessage();
            }
            // Only an exception with a non-empty message is logged or counts as failure here.
            if (!TextUtils.isEmpty(exceptionMessage) && !errorLogged)
            {
                Logger.logTaggedError(TAG, STRINGS[0]);
                errorLogged = true;
            }

            // False when no instance was found or an exception with a message occurred.
            return TextUtils.isEmpty(exceptionMessage) && tracker != null;
        }
        else
        {
            return true;
        }
    }

    private void resolveSessionMethod(final Object session) throws NoSuchMethodException
    {
        if (session == null)
        {
            return;
        }

        // Matched by exact declared signature (String, Object) on the session's runtime class;
        // getDeclaredMethod does not search superclasses.
        sessionTrackMethod = session.getClass().getDeclaredMethod(STRINGS[13], String.class, Object.class);
    }

    @Override
    public boolean isAvailable()
    {
        return available;
    }

    @Override
    public String getName()
    {
        return STRINGS[10];
    }

    @Override
    public void trackEvent(final String eventName, final Map<String, String> metaData)
    {
        if (!available)
        {
            return;
        }
        if (!ensureReady())
        {
            return;
        }
        try
        {
            // eventName and metaData go straight through as the (String, Map) arguments matched in
            // the constructor.
            trackMethod.invoke(tracker, eventName, metaData);
        }
        catch (IllegalAccessException e)
        {
            Logger.logTaggedError(TAG, STRINGS[2]);
        }
        catch (InvocationTargetException e)
        {
            Logger.logTaggedError(TAG, STRINGS[3]);
        }
    }

    @Override
    public void trackMetrics(final String eventName, final String[] metricNames)
    {
        if (!available)
        {
            return;
        }
        if (!ensureReady())
        {
            return;
        }
        try
        {
            // Metric names are joined with Arrays.toString, so {"a", "b"} is passed as the single
            // string "[a, b]".
            sessionTrackMethod.invoke(session, eventName, Arrays.toString(metricNames));
        }
        catch (IllegalAccessException e)
        {
            Logger.logTaggedError(TAG, STRINGS[11]);
        }
        catch (InvocationTargetException e)
        {
            Logger.logTaggedError(TAG, STRINGS[12]);
        }
    }

}
