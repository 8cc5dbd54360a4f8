/*
 * Turns a sync response into stored metadata and reports the end of the sync to the
 * SessionController. An optional response listener sees the JSON first and can claim it, which
 * ends the sync as unsuccessful. Otherwise the JSON is parsed into a ServerConfig and a header
 * value is read as the etag. The metadata store then records them with a ConfigReloadTask that
 * reports success. JSON and evaluation failures are logged and also end the sync as unsuccessful.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlerTask extends BaseTask {
    final JSONObject response;
    final HttpURLConnection httpURLConnection;
    final SessionController sessionController;
    final String urlsHash;

    ResponseHandlerTask(SessionController sessionController, JSONObject response, HttpURLConnection httpURLConnection, String urlsHash) {
        this.sessionController = sessionController;
        this.response = response;
        this.httpURLConnection = httpURLConnection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {

        try {
            // A response listener may handle the response itself
            if (sessionController.responseListener != null) {
                sessionController.responseListener.onResponse(response);

                // A claimed response still counts as unsuccessful here, and no metadata is parsed
                // or stored.
                if (sessionController.responseListener.isHandled()) {
                    sessionController.onSyncFinished(false);
                    return;
                }
            }

            // JSONException and EvaluationException from the steps below are caught; any other
            // exception leaves this method without calling onSyncFinished.
            ServerConfig metadata =
                    ServerConfig.fromJson(response, sessionController.appConfig);

            // The header name is messages[0]; getHeaderField returns null when the response lacks
            // that header, so etag may be null.
            String etag = httpURLConnection.getHeaderField(messages[0]);

            Logger.logTaggedDebug(SessionController.TAG, messages[1]);

            // The callback reports the finished sync
            sessionController.metadataStore.recordEventWithCallback(metadata, urlsHash, etag, new ConfigReloadTask(this));
        } catch (JSONException e) {
            Logger.logErrorThrowable(SessionController.TAG, messages[3], e);
            sessionController.onSyncFinished(false);
        } catch (EvaluationException e) {
            Logger.logErrorThrowable(SessionController.TAG, messages[2], e);
            sessionController.onSyncFinished(false);
        }
    }

    private static final String messages[];

    // XOR-decodes each message with a five-value key
    static  {
        // There are four messages: index 0 names the header, 1 is the debug line, and 2 and 3 are
        // the evaluation and JSON error texts.
        String decoded[] = new String[4];
        String encoded[] = { "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int i = 0;
            while (i < length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 108;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }
}
