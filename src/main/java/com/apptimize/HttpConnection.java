package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

// One HTTP request, ready to be sent.
interface HttpConnection {
    // Sends the request and returns the connection with the response status available.
    HttpURLConnection open() throws IOException;
}
