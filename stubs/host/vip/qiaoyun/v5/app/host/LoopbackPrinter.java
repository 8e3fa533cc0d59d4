// Stands in for a network receipt/label printer: a loopback TCP server that records what it receives and answers status queries.
package vip.qiaoyun.v5.app.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1 only. Each status query found in the incoming bytes (ESC/POS DLE EOT 2,
 * TSPL ESC ! ?, CPCL ESC h) is answered with one status byte built from the current state.
 */
public class LoopbackPrinter implements Closeable {
    public enum State { READY, PAPER_OUT, COVER_OPEN }

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile State state = State.READY;

    /** Port 0 picks any free port. */
    public LoopbackPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "loopback-printer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setState(State state) {
        this.state = state;
    }

    /** A copy of every byte received so far, over all connections. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread reader = new Thread(() -> serve(client), "loopback-printer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = -1;
            int second = -1;
            int b;
            while ((b = in.read()) >= 0) {
                synchronized (received) {
                    received.write(b);
                }
                int reply = reply(first, second, b);
                if (reply >= 0) {
                    out.write(reply);
                    out.flush();
                }
                first = second;
                second = b;
            }
        } catch (IOException e) {
            // the peer or close() ended the connection
        }
        clients.remove(client);
    }

    /** The status byte answering a query that ends with bytes a b c, or -1 when there is none. */
    private int reply(int a, int b, int c) {
        State s = state;
        if (a == 0x10 && b == 0x04 && c == 0x02) {
            return 0x12 | (s == State.PAPER_OUT ? 0x20 : s == State.COVER_OPEN ? 0x04 : 0);
        }
        if (a == 0x1B && b == 0x21 && c == 0x3F) {
            return s == State.PAPER_OUT ? 0x04 : s == State.COVER_OPEN ? 0x01 : 0;
        }
        if (b == 0x1B && c == 0x68) {
            return s == State.PAPER_OUT ? 0x02 : s == State.COVER_OPEN ? 0x04 : 0;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
