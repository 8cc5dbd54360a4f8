package com.apptimize;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;

import java.util.Calendar;

/**
 * This class allows the Device ID to be copied to the clipboard
 *
 * <p>This can be triggered by tapping an EventSource 4 times within 20 seconds
 */
public class ClipboardCopyTrigger
{
    private static final String TAG = ClipboardCopyTrigger.class.getSimpleName();
    private static final int CLICK_COUNT = 4;

    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", "", ""
    });

    private final Context context;

    private long[] timestamps = new long[CLICK_COUNT];
    private int count;

    private static final long COOL_DOWN_MILLIS = 20000L;
    private long cooldownUntil = 0L;

    public ClipboardCopyTrigger(final Context context)
    {
        this.context = context;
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
                    key = 97;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * @param eventSource The source of the click events
     */
    public void register(final EventSource eventSource)
    {
        // Add a simple click listener for the device id copy
        eventSource.addListener(this.new TapListener());
    }

    private synchronized void recordTap(final long time)
    {
        // don't record taps during cool down
        if (Calendar.getInstance().getTimeInMillis() < cooldownUntil)
        {
            return;
        }

        // rolling array of time stamps for all click events
        if (count >= CLICK_COUNT)
        {
            count = 0;
        }
        timestamps[count] = time;
        count++;

        if (isRapidTapping())
        {
            copyToClipboard();
        }
    }

    private boolean isRapidTapping()
    {
        final int mode = RuntimeCounters.mode;
        final long now = Calendar.getInstance().getTimeInMillis();
        // check time elapsed since each click was made, if any click was made > x seconds ago we haven't
        // done enough clicks yet
        for (final long recordedTime : timestamps)
        {
            if (recordedTime + COOL_DOWN_MILLIS < now)
            {
                return false;
            }
            if (mode != 0)
            {
                break;
            }
        }

        return true;
    }

    private void copyToClipboard()
    {
        // Save to clipboard and notify the log
        cooldownUntil = Calendar.getInstance().getTimeInMillis() + COOL_DOWN_MILLIS;
        timestamps = new long[CLICK_COUNT];
        count = 0;
        String deviceId = DeviceIdentifiers.getDeviceId(context);
        if (deviceId == null)
        {
            deviceId = DeviceIdentifiers.getFallbackDeviceId(context);
        }
        final ClipData clipData = ClipData.newPlainText(STRINGS[0], STRINGS[1] + deviceId);
        ClipboardHelper.runBlocking(context, clipData, STRINGS[3]);
        Logger.logTaggedDebug(TAG, STRINGS[2]);
    }

    private final class TapListener implements LifecycleListener
    {
        void onItemClicked()
        {
            recordTap(Calendar.getInstance().getTimeInMillis());
        }

        // each trip of the app to the background counts as one tap
        @Override
        public void onBackground()
        {
            onItemClicked();
        }

        @Override
        public void onForeground(final Activity activity)
        {
            // only trips to the background count
        }

        @Override
        public void onReturnFromBackground(final Activity activity)
        {
            // only trips to the background count
        }
    }
}
