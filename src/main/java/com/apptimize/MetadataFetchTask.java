/*
 * Defers a metadata recording to a task, with the data store, config, URL hash, etag and force
 * flag fixed at construction.
 */
package com.apptimize;

/**
 * Hands metadata to the data store
 */
class MetadataFetchTask extends BaseTask {
    final DataStore dataStore;
    final ServerConfig metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    MetadataFetchTask(DataStore dataStore, ServerConfig metaData, String urlHash,
                      String etag, boolean force) {
        this.dataStore = dataStore;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        // All four values go to recordEvent unchanged, with no callback attached.
        dataStore.recordEvent(metaData, urlHash, etag, force);
    }
}
