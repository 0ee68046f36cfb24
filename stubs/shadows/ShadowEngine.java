// Stand-in for the Go engine behind engine.Engine (a whole engine, not served, not rebuilt; a
// shadow registered in robolectric.properties). It carries no traffic: it connects to the server
// of the key's proxy URL over TCP, reports through the callback as the engine does, and counts the
// bytes that the server sends on that connection.
package shadows;

import engine.Engine;
import export.Key;
import export.ProxyCallback;
import export.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static Key key;
    private static ProxyCallback callback;
    private static Socket socket;
    private static ScheduledExecutorService reporter;
    private static final AtomicLong received = new AtomicLong();

    @Implementation
    protected static long buildProxy(Key key, ProxyCallback callback) {
        ShadowEngine.key = key;
        ShadowEngine.callback = callback;
        connect();
        return 0;
    }

    /** Reports 2 with the tun's settings when the server answers, 0 when it can't be reached. */
    private static synchronized void connect() {
        // openc://user:password@host:port
        String proxy = key.getProxy();
        String address = proxy.substring(proxy.lastIndexOf('@') + 1);
        callback.log("connecting to " + address);
        try {
            Socket connection = new Socket();
            connection.connect(toSocketAddress(address, -1), CONNECT_TIMEOUT_MS);
            socket = connection;
            received.set(0);
            readFrom(connection);
        } catch (IOException | IllegalArgumentException e) {
            callback.log("cannot connect to " + address + ": " + e.getMessage());
            callback.process(0, e.getMessage(), null);
            return;
        }
        ProxyConfig config = new ProxyConfig();
        config.setIP("10.8.0.2");
        config.setMask("255.255.255.0");
        config.setIMask(24);
        config.setMtu(1400);
        callback.log("connected to " + address);
        callback.process(2, "connected", config);
    }

    /** Counts what the server sends; a connection that the server drops is reported as 3. */
    private static void readFrom(Socket connection) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    received.addAndGet(n);
                }
            } catch (IOException ignored) {
                // closed by stop or lost
            }
            ProxyCallback current = dropped(connection);
            if (current != null) {
                current.log("connection lost");
                current.process(3, "connection lost", null);
            }
        }, "engine-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** The callback to tell when connection was still the engine's own, or null after a stop. */
    private static synchronized ProxyCallback dropped(Socket connection) {
        if (socket != connection) {
            return null;
        }
        socket = null;
        return callback;
    }

    @Implementation
    protected static synchronized boolean start(String fd, ProxyConfig proxyConfig) {
        if (socket == null) {
            return false;
        }
        callback.log("started on tun fd " + fd + " as " + proxyConfig.getIP());
        if (reporter == null) {
            ProxyCallback target = callback;
            long period = Math.max(1, key.getPeriod());
            reporter = Executors.newSingleThreadScheduledExecutor();
            // Nothing is sent: the stand-in carries no tun traffic.
            reporter.scheduleAtFixedRate(() -> target.bindwidthPeriod(received.get(), 0),
                    period, period, TimeUnit.SECONDS);
        }
        return true;
    }

    @Implementation
    protected static synchronized void stop() {
        if (reporter != null) {
            reporter.shutdownNow();
            reporter = null;
        }
        closeSocket();
    }

    private static synchronized void closeSocket() {
        Socket connection = socket;
        socket = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implementation
    protected static void proxyReconn() {
        ProxyCallback current = callback;
        if (current == null) {
            return;
        }
        current.process(3, "reconnecting", null);
        closeSocket();
        connect();
    }

    @Implementation
    protected static void setProxyMode(int mode) {
        if (callback != null) {
            callback.log("proxy mode " + mode);
        }
    }

    /** Milliseconds that a TCP connection to host:port (port 80 if none) takes, or "-1". */
    @Implementation
    protected static String doPing(String address, int isProxy) {
        long begin = System.nanoTime();
        try (Socket probe = new Socket()) {
            probe.connect(toSocketAddress(address, 80), CONNECT_TIMEOUT_MS);
            return String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin));
        } catch (IOException | IllegalArgumentException e) {
            return "-1";
        }
    }

    private static InetSocketAddress toSocketAddress(String address, int defaultPort) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return new InetSocketAddress(address, defaultPort);
        }
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    public static void reset() {
        stop();
        key = null;
        callback = null;
    }
}
