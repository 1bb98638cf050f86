package com.pridelia.gateway.adapter.amqp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

import net.jcip.annotations.ThreadSafe;

/**
 * An embedded Apache ActiveMQ Artemis broker with a single AMQP 1.0 acceptor on a localhost port.
 * It keeps nothing on disk beyond a temporary directory and allows anonymous connections.
 * <p>
 * Its {@link #main} starts one for a manual run (port 5672 unless given) and keeps it running
 * until the process is stopped.
 */
@ThreadSafe
public final class EmbeddedAmqpBroker implements AutoCloseable {

    /**
     * Bound to loopback only, both for the acceptor and for the free-port probe, so the broker is
     * unreachable from other hosts.
     */
    private static final String HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 5672;

    private final EmbeddedActiveMQ broker;
    private final int port;
    private final Path dataDirectory;

    private EmbeddedAmqpBroker(EmbeddedActiveMQ broker, int port, Path dataDirectory) {
        this.broker = broker;
        this.port = port;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Starts a broker on a free localhost port.
     */
    public static EmbeddedAmqpBroker start() throws Exception {
        return start(freePort());
    }

    /**
     * Starts a broker on the given localhost port.
     */
    public static EmbeddedAmqpBroker start(int port) throws Exception {
        // Created first so that every store path below resolves inside it and close can delete
        // everything the broker wrote.
        final Path dataDirectory = Files.createTempDirectory("artemis-amqp");
        final ConfigurationImpl configuration = new ConfigurationImpl();
        configuration
            .setName("amqp-test-broker")
            .setPersistenceEnabled(false)
            .setSecurityEnabled(false)
            .setJMXManagementEnabled(false)
            .setJournalDirectory(dataDirectory.resolve("journal").toString())
            .setBindingsDirectory(dataDirectory.resolve("bindings").toString())
            .setPagingDirectory(dataDirectory.resolve("paging").toString())
            .setLargeMessagesDirectory(dataDirectory.resolve("large-messages").toString())
            .setNodeManagerLockDirectory(dataDirectory.toString())
            .addAcceptorConfiguration("amqp", "tcp://" + HOST + ":" + port + "?protocols=AMQP");

        final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
        broker.setConfiguration(configuration);
        broker.start();
        return new EmbeddedAmqpBroker(broker, port, dataDirectory);
    }

    /**
     * Returns the Qpid JMS connection URL of the AMQP acceptor.
     */
    public String getConnectionUrl() {
        return "amqp://" + HOST + ":" + port;
    }

    /**
     * Stops the broker and deletes its temporary directory.
     */
    @Override
    public void close() throws Exception {
        // Stopped before the walk so the broker no longer holds or writes files in the directory.
        broker.stop();
        try (Stream<Path> paths = Files.walk(dataDirectory)) {
            // Reverse order puts each entry before its parent, so every directory is already empty
            // when Files.delete reaches it.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    /**
     * Returns a port that is free on localhost now.
     */
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket closes on return, so another
        // process may take the port before the broker binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a broker for a manual run and keeps it running until the process is stopped.
     *
     * @param args an optional port, 5672 by default
     */
    public static void main(String[] args) throws Exception {
        // A non-numeric argument throws NumberFormatException before any broker starts.
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final EmbeddedAmqpBroker broker = start(port);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                broker.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Counted down even when close failed, so main is never left waiting.
            stopped.countDown();
        }));
        System.out.println("AMQP broker listening on " + broker.getConnectionUrl());
        // Blocks main until the shutdown hook has closed the broker.
        stopped.await();
    }
}
