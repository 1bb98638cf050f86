package com.pridelia.gateway.adapter.amqp.connection;

import com.pridelia.gateway.adapter.amqp.AmqpServiceHandler;
import com.pridelia.gateway.adapter.amqp.config.AmqpServerConnection;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages lifecycle of AMQP JMS connections.
 * Provides connection sharing and reusing across multiple services
 * that use the same connection URL, ensuring efficient resource utilization.
 * This manager also keeps track of which services are using each connection,
 * and closes connections when they are no longer in use by any services.
 */
@ThreadSafe
public final class ConnectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * Both maps are accessed only while holding the instance monitor.
     */
    @GuardedBy("this")
    private final Map<String, JmsConnectionFactory> connectionUrlToConnectionFactories = new HashMap<>();
    @GuardedBy("this")
    private final Map<String, ConnectionDetails> connectionIdentifierToConnectionDetails = new HashMap<>();

    private final ConnectionDetailsFactory connectionDetailsFactory;

    public ConnectionManager(final ConnectionDetailsFactory connectionDetailsFactory) {
        this.connectionDetailsFactory = connectionDetailsFactory;
    }

    /**
     * Gets or creates a JMS connection for AMQP server.
     * If a connection was previously created and has not terminated, it will be reused.
     * Otherwise, a new connection will be created.
     *
     * @param connectionIdentifier The identifier of the connection
     * @param amqpServerConnection The connection details for the AMQP server
     * @return A future that will complete with the connection once it is established
     */
    public synchronized CompletableFuture<Connection> getConnection(
        final String connectionIdentifier,
        final AmqpServerConnection amqpServerConnection
    ) {
        var connectionDetails = connectionIdentifierToConnectionDetails.get(connectionIdentifier);
        // Reuse the cached connection unless it failed to open or has since reported an exception.
        // A future that is still pending is shared, so concurrent callers wait on the same
        // attempt.
        if (connectionDetails == null
            || connectionDetails.getConnectionFuture().isCompletedExceptionally()
            || connectionDetails.hasExceptionOccurred()) {
            LOG.debug("Creating AMQP server connection with identifier '{}'", connectionIdentifier);
            final String connectionUrl = amqpServerConnection.getConnectionUrl();
            connectionDetails = connectionDetailsFactory.createConnectionDetails(
                connectionUrl,
                connectionIdentifier,
                this,
                connectionUrlToConnectionFactories.computeIfAbsent(connectionUrl, k -> new JmsConnectionFactory(connectionUrl)),
                amqpServerConnection
            );

            connectionIdentifierToConnectionDetails.put(connectionIdentifier, connectionDetails);
        }
        return connectionDetails.getConnectionFuture();
    }

    /**
     * This method is synchronized, so it reads the HashMap while holding the lock.
     * getConnection must have been called for this identifier first, or an IllegalStateException
     * is thrown.
     */
    public synchronized void registerServiceHandler(
        final AmqpServiceHandler serviceHandler,
        final String connectionIdentifier,
        final String serviceName
    ) {
        final ConnectionDetails connectionDetails = connectionIdentifierToConnectionDetails.get(connectionIdentifier);
        if (connectionDetails == null) {
            throw new IllegalStateException(
                "No connection details found for identifier '" + connectionIdentifier
                    + "' that is required to register service handler for service "
                    + serviceHandler
            );
        }
        connectionDetails.registerServiceHandler(serviceName, serviceHandler);
    }

    public synchronized void closeConnectionIfNoServicesAreUsingIt(final String connectionIdentifier) {
        final ConnectionDetails connectionDetails = connectionIdentifierToConnectionDetails.get(connectionIdentifier);
        if (connectionDetails == null) {
            return;
        }

        if (!connectionDetails.hasServicesRegistered()) {
            // Closing is deferred until the future settles, so a connection that is still opening
            // is closed once it is established. A failed future closes nothing.
            connectionDetails.getConnectionFuture().whenComplete((connection, ex) -> {
                if (connection != null) {
                    try {
                        connection.close();
                        LOG.debug("Closed connection with identifier '{}'", connectionIdentifier);
                    } catch (final JMSException jmsException) {
                        LOG.warn("Failed to close the connection", jmsException);
                    }
                }
            });

            connectionDetails.removeConnectionMeters();

            // Removing the entry means the next getConnection for this identifier opens a new
            // connection.
            connectionIdentifierToConnectionDetails.remove(connectionIdentifier);
        }
    }

    synchronized List<AmqpServiceHandler> getRegisteredServiceHandlers(final String connectionIdentifier) {
        // The identifier must still be mapped, or this throws a NullPointerException.
        return connectionIdentifierToConnectionDetails.get(connectionIdentifier).getRegisteredServiceHandlers();
    }

    synchronized Set<String> getRegisteredServiceNames(final String connectionIdentifier) {
        return connectionIdentifierToConnectionDetails.get(connectionIdentifier).getRegisteredServiceNames();
    }

    /**
     * Removes one service and then closes the connection only when no service remains; an unknown
     * identifier does nothing.
     */
    public synchronized void removeServiceAndCloseConnection(final String connectionIdentifier, final String serviceName) {
        final ConnectionDetails connectionDetails = connectionIdentifierToConnectionDetails.get(connectionIdentifier);
        if (connectionDetails != null) {
            connectionDetails.removeService(serviceName);
            closeConnectionIfNoServicesAreUsingIt(connectionIdentifier);
        }
    }

    synchronized Connection getConnection(final String connectionIdentifier) throws ExecutionException, InterruptedException {
        // Blocks while holding the manager lock until the connection is established, so all other
        // manager calls stall for that time.
        return connectionIdentifierToConnectionDetails.get(connectionIdentifier).getConnectionFuture().get();
    }

    synchronized boolean containJmsConnectionFactory(final String connectionUrl) {
        return connectionUrlToConnectionFactories.containsKey(connectionUrl);
    }
}
