// Plain device stand-in support: a small TCP server on 127.0.0.1 that hands each accepted client to
// serve() on its own thread. DigitalScale, LabelPrinter and Plc build on it. JDK only.
package stubs.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TcpDevice {
    private final int port;
    private ServerSocket server;
    protected final List<Socket> clients = new CopyOnWriteArrayList<>();

    protected TcpDevice(int port) {
        this.port = port;
    }

    /** Talks to one client until it leaves; runs on that client's own thread. */
    protected abstract void serve(Socket client) throws IOException;

    public synchronized void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket s = server;
        daemon(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    clients.add(c);
                    daemon(() -> {
                        try {
                            serve(c);
                        } catch (IOException ignored) {
                        } finally {
                            clients.remove(c);
                            try { c.close(); } catch (IOException ignored) { }
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket c : clients) {
            try { c.close(); } catch (IOException ignored) { }
        }
        clients.clear();
    }

    /** The bound port (useful when started on port 0). */
    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "device");
        t.setDaemon(true);
        t.start();
    }

    /** Keeps main() alive until the process is stopped. */
    static void block() throws InterruptedException {
        Thread.currentThread().join();
    }
}
