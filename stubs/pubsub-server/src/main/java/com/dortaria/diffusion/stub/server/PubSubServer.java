/*
 * Stand-in for the publish/subscribe server: a plain in-memory server that the client library
 * connects to, for tests and local runs. It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the publish/subscribe server.
 * <p>
 * Listens on localhost with a blocking {@link ServerSocket} and serves each accepted connection on
 * its own thread. Usage: {@code PubSubServer [port] [principal:password ...]}; the port defaults to
 * 8080 and, with no users given, {@code admin:password} is accepted.
 */
@ThreadSafe
public final class PubSubServer implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(PubSubServer.class);

    /**
     * The default port.
     */
    public static final int DEFAULT_PORT = 8080;

    /**
     * The default system ping period offered to clients, in milliseconds.
     */
    private static final long PING_PERIOD = 90_000L;

    private final ServerSocket serverSocket;
    private final ServerState state;
    private final Thread acceptor;

    /**
     * Starts a server that pings its clients every 90 seconds.
     *
     * @param port the port to listen on, 0 for any free port
     * @param users the accepted principals and their passwords
     * @throws IOException if the port cannot be bound
     */
    public PubSubServer(int port, Map<String, String> users) throws IOException {
        this(port, users, PING_PERIOD);
    }

    /**
     * Starts a server.
     *
     * @param port the port to listen on, 0 for any free port
     * @param users the accepted principals and their passwords
     * @param pingPeriod the system ping period announced to clients and kept, in milliseconds
     * @throws IOException if the port cannot be bound
     */
    public PubSubServer(int port, Map<String, String> users, long pingPeriod) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        state = new ServerState(users, pingPeriod);
        acceptor = new Thread(this::acceptLoop, "pubsub-server-acceptor-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the server state, for in-process tests
     */
    public ServerState getState() {
        return state;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                final ServerConnection connection = new ServerConnection(socket, state);
                final Thread thread = new Thread(connection, "pubsub-server-connection-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
            catch (SocketException e) {
                // Closed
                return;
            }
            catch (IOException e) {
                LOG.warn("Accept failed", e);
            }
        }
    }

    /**
     * Stops listening and closes every connection.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        state.closeAll();
    }

    /**
     * Runs the server until the process ends.
     *
     * @param args the port, then users as {@code principal:password}
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        final Map<String, String> users = new LinkedHashMap<>();
        for (String arg : args) {
            final int colon = arg.indexOf(':');
            if (colon > 0) {
                users.put(arg.substring(0, colon), arg.substring(colon + 1));
            }
            else {
                port = Integer.parseInt(arg);
            }
        }
        if (users.isEmpty()) {
            users.put("admin", "password");
        }
        final PubSubServer server = new PubSubServer(port, users);
        System.out.println("Stand-in pub/sub server listening on ws://localhost:" + server.getPort() +
            " for " + users.keySet());
        server.acceptor.join();
    }
}
