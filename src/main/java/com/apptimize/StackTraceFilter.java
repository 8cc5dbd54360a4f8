/*
 * Post-processes the result of a hooked call. For a StackTraceElement array it returns a new array
 * with some native frames removed; null is returned as is, and any other type is logged and
 * returned unchanged. Each frame is compared with the last kept frame, using class-name prefixes
 * from strings[1] and strings[2].
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class StackTraceFilter implements HookReplacement {
    @Override
    public Object filterResult(Method method, Object target, Object result) {
        boolean flag = BaseInvocationHandler.flag;
        if(result == null) {
            return result;
        }

        StackTraceElement previous = null;


        if((result instanceof StackTraceElement[])) {
            // Copied into an ArrayList because the list from Arrays.asList does not support
            // removal through its iterator.
            List stackTraceElements = new ArrayList(Arrays.asList(((StackTraceElement[])result)));
            Iterator it = stackTraceElements.iterator();
            while(it.hasNext()) {
                StackTraceElement elem = (StackTraceElement)it.next();

                        // The first frame has nothing to compare with, so it is kept.
                        if(previous != null) {
                            // If the previous stack trace element is a Java element, but the current is native and from the same class and method name, remove it.
                            if(!previous.isNativeMethod() && elem.isNativeMethod() && (previous.getClassName().equals(elem.getClassName()))
                                    && (previous.getMethodName().equals(elem.getMethodName()))) {

                                // The continue skips updating previous, so comparisons run against
                                // the last kept frame. Example: [Foo.run Java, Foo.run native,
                                // Foo.run native] loses both native frames, since each is compared
                                // with the Java one.
                                it.remove();
                                if (!flag) {
                                    continue;
                                }
                            }
                            // If the previous element's class has the first prefix and the current one is native from a class without the second prefix, remove it.
                            if(previous.getClassName().startsWith(StackTraceFilter.strings[2]) && elem.isNativeMethod() && !elem.getClassName().startsWith(StackTraceFilter.strings[1])) {

                                it.remove();
                                if (!flag) {
                                    continue;
                                }
                            }
                        }

                        previous = elem;
                        if(flag) {
                            break;
                        }
            }

            // Builds a new array from the copy; the input array keeps all its frames.
            return stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]);
        }

        // Logs the unexpected type's class name, prefixed by strings[0], under SyncHelper's tag.
        Logger.logWarning(SyncHelper.tag, StackTraceFilter.strings[0] + result.getClass().getName());
        return result;
    }

    StackTraceFilter() {

    }

    private static final String[] strings;

            static {
        // Decodes the XOR-obfuscated strings.
        final String[] decode = new String[3];
        final String[] encoded = {"", "", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 77;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ key);
            }
            decode[n] = new String(charArray).intern();
        }

        strings = decode;
    }

}
