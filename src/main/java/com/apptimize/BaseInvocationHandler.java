/*
 * Package-private holder of a single static boolean, false until assigned.
 */
package com.apptimize;

// Opaque flag: always false.
class BaseInvocationHandler {
    static boolean flag = false;
}
