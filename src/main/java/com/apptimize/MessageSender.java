/*
 * Keeps one reader thread per wanted connection. The thread opens a plain or TLS socket, does the
 * HTTP upgrade handshake, sends a hello message and then reads frames, passing each complete text
 * message to infoSource. Outgoing frames are queued on a serial writer, while the reader itself
 * answers pings and close frames. All shared fields are guarded by this object's lock. When a
 * connection ends while still wanted, the thread sleeps for an exponential backoff delay and then
 * calls the error listener.
 */
package com.apptimize;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executor;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

// Client side of the dashboard's live connection: a WebSocket (RFC 6455) over java.net sockets, one reader thread.
class MessageSender {
    /**
     * Called on the reader thread, after the retry delay, each time a wanted connection ends.
     */
    interface NetworkErrorListener {
        void onError();
    }

    private static final String TAG = MessageSender.class.getSimpleName();
    /**
     * Fixed GUID that RFC 6455 appends to the client key before SHA-1 hashing, giving the expected
     * Sec-WebSocket-Accept value.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final long MAX_RETRY_DELAY_MILLIS = 60000;
    /**
     * Cap on one message, all its fragments together: 16 MiB.
     */
    private static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;

    private final String endpoint;
    private final InfoSource infoSource;
    private final NetworkErrorListener errorListener;
    private final AppConfig config;
    private final SecureRandom random = new SecureRandom();
    /**
     * Sends go through this executor, so frames are written off the caller's thread.
     */
    private final Executor writer = new SerialExecutor(ThreadPools.background);

    /**
     * The only thread allowed to run the connection; a reader thread that finds another value here
     * is stale and exits.
     */
    private Thread reader;
    private Socket socket;
    private OutputStream out;
    /**
     * connected and out are set together after a successful handshake and cleared together by
     * closeSocket().
     */
    private boolean connected;
    /**
     * Whether an ended connection should be retried; set by connect(), cleared by disconnect().
     */
    private boolean wanted;
    private String deviceId;
    /**
     * Doubles after each ended connection, up to 60000, and goes back to 1000 after a successful
     * handshake.
     */
    private long retryDelayMillis = 1000;

    MessageSender(String endpoint, InfoSource infoSource, NetworkErrorListener errorListener, AppConfig config) {
        this.endpoint = endpoint;
        this.infoSource = infoSource;
        this.errorListener = errorListener;
        this.config = config;
    }

    synchronized void connect() {
        wanted = true;
        // A second connect() while a reader runs only renews wanted.
        if (reader != null) {
            return;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    synchronized void disconnect() {
        wanted = false;
        // Clearing reader makes the running thread stale, so it neither publishes a new socket nor
        // schedules a retry.
        reader = null;
        if (connected) {
            try {
                // Best-effort close frame with an empty payload, sent before the socket is
                // dropped.
                writeFrame(0x8, new byte[0]);
            } catch (IOException ignored) {
                // the socket is closed below anyway
            }
        }
        closeSocket();
    }

    // Drops the current connection; the reader thread then reconnects through the error listener.
    synchronized void resetConnection() {
        closeSocket();
    }

    synchronized boolean isConnected() {
        return connected;
    }

    // The device id this connection identified itself with.
    synchronized String getDeviceId() {
        return deviceId;
    }

    // Written by the writer: callers include the main thread, where Android forbids network I/O.
    void send(final JSONObject msg) {
        // Checked when the frame is queued; if the connection drops before it is written,
        // writeFrame fails and the connection is reset.
        if (!isConnected()) {
            Logger.logDebug(TAG, "not connected, message dropped");
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeFrame(0x1, msg.toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    Logger.logDebug(TAG, "send failed: " + e);
                    resetConnection();
                }
            }
        });
    }

    /**
     * Can be called repeatedly; fields are cleared even if close fails. Closing also makes a
     * reader blocked on the socket fail with an IOException.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        socket = null;
        out = null;
        connected = false;
    }

    private synchronized boolean isCurrent() {
        return reader == Thread.currentThread();
    }

    private void runConnection() {
        try {
            URI uri = new URI(endpoint);
            // A wss or https scheme selects TLS; any other scheme gets a plain socket.
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            // With no explicit port: 443 for TLS, else 80.
            int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
            Socket s = (secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket();
            // The socket is published before connecting so disconnect() can close it and abort a
            // blocking connect; a stale thread discards it instead.
            synchronized (this) {
                if (!isCurrent()) {
                    s.close();
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MILLIS);
            // Set before the first read or write, which is when the TLS handshake runs, so the
            // server certificate is checked against the host name.
            if (s instanceof SSLSocket) {
                SSLParameters sslParameters = ((SSLSocket) s).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(sslParameters);
            }
            // The handshake and the frames share this buffered stream, so frame bytes that arrive
            // with the response headers are not lost.
            StrictDataInputStream in = new StrictDataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream o = new BufferedOutputStream(s.getOutputStream());
            handshake(uri, in, o);
            synchronized (this) {
                // If closeSocket() ran during the handshake, socket no longer equals s and the
                // connection is not published.
                if (socket != s) {
                    return;
                }
                out = o;
                connected = true;
                deviceId = DeviceInfo.getDeviceId();
                retryDelayMillis = 1000;
            }
            send(infoSource.getHelloMessage());
            readLoop(in);
        } catch (IOException | URISyntaxException | JSONException | RuntimeException e) {
            // Every failure, runtime ones included, falls through to the cleanup below.
            Logger.logDebug(TAG, "dashboard connection ended: " + e);
        }
        long delay;
        synchronized (this) {
            // A stale thread leaves the shared state to the thread that replaced it.
            if (!isCurrent()) {
                return;
            }
            closeSocket();
            reader = null;
            if (!wanted) {
                return;
            }
            delay = retryDelayMillis;
            // Example: successive delays 1000, 2000, 4000 … 32000, then 60000 from then on.
            retryDelayMillis = Math.min(retryDelayMillis * 2, MAX_RETRY_DELAY_MILLIS);
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // An interrupted sleep ends the thread without calling the listener.
            return;
        }
        errorListener.onError();
    }

    private void handshake(URI uri, InputStream in, OutputStream o) throws IOException {
        // A fresh random 16-byte key, Base64-encoded, for each handshake.
        String key = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        // An empty path becomes "/", and any query is kept raw.
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        // The Host header carries the port only when the URI names one.
        String host = uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        o.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
        o.flush();
        StatusLine status = StatusLine.parse(readLine(in));
        // Only status 101 (switching protocols) continues.
        if (status == null || status.code != 101) {
            throw new IOException("handshake rejected: " + status);
        }
        String expected;
        try {
            // Per RFC 6455, the server must echo Base64(SHA-1(key + GUID)).
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes("UTF-8"));
            expected = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        boolean accepted = false;
        // Headers end at the first empty line; if several Accept headers arrive, the last one
        // decides.
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accepted = line.substring(colon + 1).trim().equals(expected);
            }
        }
        if (!accepted) {
            throw new IOException("handshake not accepted");
        }
    }

    private void readLoop(StrictDataInputStream in) throws IOException, JSONException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            // Low 7 bits: 0–125 is the length itself, 126 means a 16-bit length follows and 127 a
            // 64-bit one.
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            // A 64-bit length with its top bit set reads as negative; the cap also counts
            // fragments already buffered.
            if (length < 0 || length + message.size() > MAX_MESSAGE_BYTES) {
                throw new IOException("message too large");
            }
            // A set high bit in the second byte means a 4-byte mask precedes the payload.
            byte[] mask = (second & 0x80) != 0 ? in.readBytes(4) : null;
            byte[] payload = in.readBytes((int) length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            int opcode = first & 0x0F;
            // Continuation (0) and text (1) frames collect until a frame with the FIN bit (0x80)
            // completes the message; binary and pong frames are ignored.
            if (opcode == 0x0 || opcode == 0x1) {
                message.write(payload, 0, payload.length);
                if ((first & 0x80) != 0) {
                    infoSource.onMessage(new JSONObject(message.toString("UTF-8")), config);
                    message.reset();
                }
            } else if (opcode == 0x8) {
                // A close frame is answered only while still connected; returning ends the loop,
                // and a retry follows if one is still wanted.
                synchronized (this) {
                    if (connected) {
                        writeFrame(0x8, new byte[0]);
                    }
                }
                return;
            } else if (opcode == 0x9) {
                writeFrame(0xA, payload);
            }
        }
    }

    // Client frames are always masked.
    private synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        // 14 is the largest header: 2 bytes, an 8-byte extended length and a 4-byte mask.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        // FIN is always set, so every frame goes out whole.
        frame.write(0x80 | opcode);
        int n = payload.length;
        if (n < 126) {
            frame.write(0x80 | n);
        } else if (n < 65536) {
            frame.write(0x80 | 126);
            frame.write(n >>> 8);
            frame.write(n & 0xFF);
        } else {
            // Lengths of 65536 or more are written as 8 big-endian bytes.
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (((long) n >>> shift) & 0xFF));
            }
        }
        byte[] mask = randomBytes(4);
        frame.write(mask, 0, 4);
        for (int i = 0; i < n; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    // One CRLF-terminated header line of the handshake response.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // CR bytes are dropped and LF ends the line; end of stream fails the handshake.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("connection closed during handshake");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
