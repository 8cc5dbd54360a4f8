/*
 * Operation that holds a JSONObject and always runs with Trigger.DEFAULT and Command.DEFAULT.
 * Applied details are dropped, and getType returns a fixed TAG computed once in the static
 * initializer.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonBackedOperation extends BaseOperation {

    final JSONObject json;
    private static final String TAG;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        TAG = new String(chars).intern();
    }

    /**
     * Private, so outside code builds it through the package-private constructor, which ignores
     * its ConstructorAccess argument and delegates here.
     */
    private JsonBackedOperation(JSONObject json) {
        super(Trigger.DEFAULT, Command.DEFAULT);

        this.json = json;
    }

    @Override
    protected void applyDetails(JSONObject details) {
    }

    @Override
    public String getType() {
        return TAG;
    }

    JsonBackedOperation(JSONObject json, ConstructorAccess access) {
        this(json);
    }
}
