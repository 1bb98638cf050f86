package com.pridelia.gateway.adapter.amqp.connection;

import com.pridelia.gateway.adapter.amqp.config.AmqpServerConnection;
import com.pridelia.gateway.adapter.amqp.metrics.JmsConnectionMetricsService;
import com.pridelia.gateway.adapter.amqp.metrics.JmsConnectionMetricsServiceImpl;
import com.pridelia.gateway.adapter.amqp.metrics.NoopJmsConnectionMetricsService;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory responsible for creating {@link ConnectionDetails} instances for AMQP source and sink services.
 * Uses the given {@link ConnectionProvider} to create connections and registers metrics if a meter
 * registry is available.
 * Provides a centralized point for initializing connection details with appropriate listeners and metric services.
 */
@ThreadSafe
public final class ConnectionDetailsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionDetailsFactory.class);

    private final ConnectionProvider connectionProvider;
    private final MeterRegistry meterRegistry;

    /**
     * Constructs a factory for creating connection details.
     *
     * @param connectionProvider     The connection provider to use for creating connections
     * @param meterRegistry          The meter registry for metrics (can be null)
     */
    public ConnectionDetailsFactory(
            final ConnectionProvider connectionProvider,
            final MeterRegistry meterRegistry
    ) {
        this.connectionProvider = connectionProvider;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Creates connection details for a service.
     * Initializes the connection with appropriate listeners and metrics.
     *
     * @param connectionUrl          The connection URL
     * @param connectionIdentifier   The connection identifier
     * @param connectionManager      The connection manager (for exception handling)
     * @param jmsConnectionFactory   The JMS connection factory
     * @param amqpServerConnection   The server connection configuration
     * @return ConnectionDetails instance with connection future and exception listener
     */
    public ConnectionDetails createConnectionDetails(
            final String connectionUrl,
            final String connectionIdentifier,
            final ConnectionManager connectionManager,
            final JmsConnectionFactory jmsConnectionFactory,
            final AmqpServerConnection amqpServerConnection
    ) {
        // A null registry gives a no-op metrics service, so the code below never needs its own
        // null check.
        final JmsConnectionMetricsService jmsConnectionMetricsService = meterRegistry == null
            ? new NoopJmsConnectionMetricsService()
            : new JmsConnectionMetricsServiceImpl(meterRegistry, connectionUrl, connectionIdentifier);

        final var exceptionListener = new ConnectionExceptionListener(
            connectionIdentifier,
            connectionManager,
            jmsConnectionMetricsService
        );
        // The details are returned before the connection exists; this future is completed once the
        // provider's result arrives.
        final var connectionFuture = new CompletableFuture<Connection>();
        final var connectionDetails = new ConnectionDetails(
            connectionFuture,
            exceptionListener,
            jmsConnectionMetricsService
        );

        connectionProvider
            .createConnection(jmsConnectionFactory, amqpServerConnection, connectionIdentifier, jmsConnectionMetricsService)
            .whenComplete((connection, ex) -> {
                if (ex != null) {
                    connectionFuture.completeExceptionally(ex);
                    LOG.error("Failed to establish JMS connection with identifier '{}'", connectionIdentifier, ex);
                } else {
                    LOG.info("Established JMS connection with AMQP server '{}' with identifier '{}'", connectionUrl, connectionIdentifier);
                    try {
                        // The listener is installed before the future completes, so no user of the
                        // connection can see it without exception handling attached.
                        connection.setExceptionListener(exceptionListener);
                        connectionFuture.complete(connection);
                    } catch (final JMSException jmsException) {
                        LOG.error("Failed to set exception listener for connection '{}'", connectionIdentifier, jmsException);
                        // A failure to attach the listener fails the whole future, and
                        // ConnectionManager.getConnection then builds a new connection on its next
                        // call.
                        connectionFuture.completeExceptionally(jmsException);
                    }
                }
            });

        return connectionDetails;
    }

}
