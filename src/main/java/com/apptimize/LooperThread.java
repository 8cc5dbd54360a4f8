/*
 * Runs a thread with its own Android message loop and hands that Looper to the creating thread.
 * create starts the thread and blocks on a one-count latch until run has prepared a looper and
 * stored it. After that, run stays in Looper.loop until the looper is quit.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
    private static final String[] strings;
    private static final String TAG;
    private Looper looper;
    /**
     * run counts this down once, after it sets looper, and the countDown/await pair makes that
     * write visible to the waiting thread.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    public static LooperThread create() {
        LooperThread thread = new LooperThread();
        thread.startAndWait();
        return thread;
    }

    private LooperThread() {
        super(strings[1]);
    }

    public Looper getLooper() {
        return this.looper;
    }

    private void startAndWait() {
        start();
        try {
            // An interrupt is swallowed and lets await return early, and then looper may still be
            // null here and in getLooper.
            this.readyLatch.await();
        } catch (InterruptedException unused) {
        }
        Logger.logDebug(TAG, strings[0] + this.looper);
    }

    @Override
    public void run() {
        // prepare must come before myLooper, which returns null on a thread with no prepared
        // looper. loop blocks, so the latch has to be released before it.
        Looper.prepare();
        this.looper = Looper.myLooper();
        this.readyLatch.countDown();
        Looper.loop();
    }

    static {
        // Decodes the XOR-obfuscated string table with a rotating five-value key.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 56;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        TAG = LooperThread.class.getSimpleName();
    }
}
