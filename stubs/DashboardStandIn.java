// Stand-in for the live dashboard (not rebuilt): a loopback WebSocket server that prints what the SDK sends and sends what it is given.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the live dashboard (the pairing / preview / debug server the SDK's MessageSender connects to).
 * The server side of a WebSocket on 127.0.0.1: it accepts the SDK's connections, prints each text message the SDK
 * sends, and sends the SDK each line typed on stdin; lines of an optional file are sent to every new connection.
 * Start: java stubs/DashboardStandIn.java [port (default 8099)] [file]
 */
public class DashboardStandIn implements AutoCloseable {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final PrintStream log;
    private final List<String> greeting;
    private Socket current;
    private OutputStream out;
    private int connections;

    public DashboardStandIn(int port, PrintStream log, List<String> greeting) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.log = log;
        this.greeting = greeting;
        Thread acceptor = new Thread(this::acceptLoop, "dashboard-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Handshakes completed so far. */
    public synchronized int connections() {
        return connections;
    }

    public synchronized boolean isConnected() {
        return current != null;
    }

    /** Sends one text message to the open connection; false if none is open. */
    public synchronized boolean send(String text) throws IOException {
        if (out == null) {
            return false;
        }
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (((long) payload.length >>> shift) & 0xFF));
            }
        }
        frame.write(payload, 0, payload.length);
        out.write(frame.toByteArray());
        out.flush();
        return true;
    }

    /** Drops the open connection without a closing handshake, as a network error would. */
    public synchronized void drop() throws IOException {
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "dashboard-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            // Neither the request line nor the Upgrade and version headers are checked, as RFC
            // 6455 asks of a server; a request without a key still gets 101.
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
            OutputStream o = socket.getOutputStream();
            o.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            synchronized (this) {
                if (current != null) {
                    current.close();
                }
                current = socket;
                out = o;
                connections++;
            }
            print("# connected");
            for (String line : greeting) {
                send(line);
            }
            readFrames(in);
        } catch (Exception e) {
            // the connection ended
        } finally {
            synchronized (this) {
                if (current == socket) {
                    current = null;
                    out = null;
                    print("# disconnected");
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            // A ping gets no pong and a close gets no closing reply, though RFC 6455 asks a server
            // for both. Binary and pong frames are read and dropped.
            int opcode = first & 0x0F;
            if (opcode == 0x8) {
                return;
            }
            if (opcode == 0x0 || opcode == 0x1) {
                message.write(payload, 0, payload.length);
                if ((first & 0x80) != 0) {
                    String text = message.toString("UTF-8");
                    message.reset();
                    received.add(text);
                    print("< " + text);
                }
            }
        }
    }

    private void print(String line) {
        if (log != null) {
            log.println(line);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        List<String> greeting = args.length > 1 ? Files.readAllLines(Paths.get(args[1])) : new ArrayList<>();
        DashboardStandIn standIn = new DashboardStandIn(port, System.out, greeting);
        System.out.println("# dashboard stand-in on ws://127.0.0.1:" + standIn.port() + "/");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            if (!line.isEmpty() && !standIn.send(line)) {
                System.out.println("# not connected, not sent");
            }
        }
        standIn.close();
    }
}
