/*
 * Operation that wraps one ConfigNode. Details from JSON are applied to that node through update,
 * and collectItems contributes the node to a caller's list. getType returns a class-wide TAG, so
 * every ItemOperation reports the same type string.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ItemOperation extends BaseOperation {
    private final ConfigNode item;
    private static final String TAG;

    static {
        // Builds TAG once, when the class loads, by XOR with a repeating five-position key.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        TAG = new String(chars).intern();
    }

    public ItemOperation(ConfigNode item, Trigger trigger, Command command) {
        super(trigger, command);
        this.item = item;
    }

    public ConfigNode getItem() {
        return this.item;
    }

    @Override
    protected void applyDetails(JSONObject details) {
        // Mutates the shared node itself, so any other holder of the same ConfigNode sees the
        // change.
        this.item.update(details);
    }

    @Override
    public String getType() {
        return TAG;
    }

    @Override
    public void collectItems(List<ConfigNode> globals) {
        // Appends without replacing, so several operations can fill one shared list; calling this
        // twice adds the node twice.
        globals.add(this.item);
    }
}
