/*
 * build may throw JSONException, in which case EntryStore.store logs it and stores nothing.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;

// Makes one entry for an EntryStore; serializable so another process can send it to the service process.
interface EntryBuilder extends Serializable {
    StoredRecord build() throws JSONException;
}
