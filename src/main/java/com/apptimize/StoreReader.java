/*
 * String key/value access: read, write and remove a single entry by its key.
 */
package com.apptimize;

// Key/value session on a store (see StoreFactory.createSession()).
interface StoreReader {
    String read(String key);

    void write(String key, String value);

    void remove(String key);
}
