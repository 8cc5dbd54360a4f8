/*
 * Thread whose run passes HookDispatcher.dispatch three things: the ClipboardHelper tag, a
 * WriteClipboardTask built from this thread, and a message with kind placed between two table
 * entries. The table is filled once in the static initializer, so it is ready before any instance
 * runs. The task receives the whole thread, which gives it both the stored Runnable and kind.
 */
package com.apptimize;

final class ClipboardWriterThread extends Thread {
    private static final String[] messages;

    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    final String kind;
    final Runnable writeClipboardRunnable;

    ClipboardWriterThread(Runnable writeClipboardRunnable, String kind) {
        super();
        this.writeClipboardRunnable = writeClipboardRunnable;
        this.kind = kind;
    }

    // Decodes an entry of the XOR-encoded string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so index 7 takes 7 % 5 = 2, which is key 1;
            // because XOR is its own inverse, decoding a result again returns the input.
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        HookDispatcher.dispatch(ClipboardHelper.TAG, new WriteClipboardTask(this), messages[1] + kind + messages[0]);
    }
}
