/*
 * Starts one fetch per URL in its list through RequestManager, each with a new FetchCallback
 * wrapping this task, and tells the session controller before each request starts.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class UrlFetchTask extends BaseTask {
    final SessionController sessionController;
    final List urls;
    final RequestManager apiClient;
    final String urlsHash;

    UrlFetchTask(SessionController sessionController, List urls, RequestManager apiClient, String urlsHash) {
        this.sessionController = sessionController;
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // This is read once before the loop. When it is true only the first URL is fetched, and an
        // empty list fetches nothing.
        boolean stop = FlowControl.stopEarly;
        for (Iterator iterator = this.urls.iterator(); iterator.hasNext();) {
            String url = (String) iterator.next();
            // Logs the URL after a fixed prefix that is decoded once when the class loads.
            Logger.logTaggedDebug(SessionController.TAG, logPrefix + url);
            // Called once per URL, before that URL's fetch is issued.
            sessionController.onRequestStart();
            this.apiClient.fetch(url, "", new FetchCallback(this));
            if (stop) break;
        }
    }

    private static final String logPrefix;

    // XOR-decodes the prefix with a five-value key
    static  {
        // The index modulo 5 picks the key, so index 4 uses 78 and index 5 goes back to 18.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        logPrefix = new String(chars).intern();
    }
}
