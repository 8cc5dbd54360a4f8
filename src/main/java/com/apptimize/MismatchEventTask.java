/*
 * Map of event attributes, filled only in the constructor: handler name, method id, the arguments
 * rendered by Arrays.toString, and the expected and actual values boxed as Long.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

// Attributes of a diagnostic event: a replayed call left this process in another state than the service's.
class MismatchEventTask extends HashMap<String, Object> {
    MismatchEventTask(ServiceClient client, String name, String uniqueId, Object[] args, long expected, long actual) {
        put("handler", name);
        put("method", uniqueId);
        put("args", Arrays.toString(args));
        put("expected", expected);
        put("actual", actual);
    }
}
