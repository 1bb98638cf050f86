/*
 * Reacts to the first failure reported on a shared JMS connection. It marks the connection as
 * failed and drops its meters. Then, for each service handler registered under the same identifier
 * in ConnectionManager, it sends a red status, restarts the service and sends a green status. Once
 * the flag is set, ConnectionManager.getConnection builds new connection details for that
 * identifier instead of reusing these, so the flag is never cleared.
 */
package com.pridelia.gateway.adapter.amqp.connection;

import com.pridelia.gateway.adapter.amqp.AmqpServiceHandler;
import com.pridelia.gateway.adapter.amqp.metrics.JmsConnectionMetricsService;

import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for exceptions on an AMQP server connection.
 * Responsible for handling JMS exceptions and
 * notifying the appropriate service handlers.
 */
public final class ConnectionExceptionListener implements ExceptionListener {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionExceptionListener.class);

    private final String connectionIdentifier;
    /**
     * Set by the first exception; later calls to onException see true and do nothing.
     */
    private final AtomicBoolean exceptionOccurred = new AtomicBoolean(false);
    private final ConnectionManager connectionManager;
    private final JmsConnectionMetricsService jmsConnectionMetricsService;

    /**
     * Constructs a connection exception listener.
     *
     * @param connectionIdentifier The identifier of the connection
     * @param connectionManager The connection manager managing connection resources
     * @param jmsConnectionMetricsService The metrics service for connection
     */
    public ConnectionExceptionListener(
        final String connectionIdentifier,
        final ConnectionManager connectionManager,
        final JmsConnectionMetricsService jmsConnectionMetricsService
    ) {
        this.connectionIdentifier = connectionIdentifier;
        this.connectionManager = connectionManager;
        this.jmsConnectionMetricsService = jmsConnectionMetricsService;
    }

    @Override
    public void onException(final JMSException exception) {
        // getAndSet does the check and the update in one atomic step, so two concurrent exceptions
        // still trigger only one round of restarts.
        if (!exceptionOccurred.getAndSet(true)) {
            // When info logging is off, the guard skips calling into ConnectionManager, which
            // would take its lock.
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "Error occurred on the AMQP server connection used by services: '{}'",
                    connectionManager.getRegisteredServiceNames(connectionIdentifier),
                    exception);
            }
            jmsConnectionMetricsService.removeMeters();
            // The handler list is a copy taken under the manager's lock, so handlers registered or
            // removed during the restarts do not change this loop.
            connectionManager.getRegisteredServiceHandlers(connectionIdentifier).forEach(this::handleJmsConnectionError);
        }
    }

    public boolean hasExceptionOccurred() {
        return exceptionOccurred.get();
    }

    private void handleJmsConnectionError(final AmqpServiceHandler serviceHandler) {
        serviceHandler
            .sendRedStatus("JMS Connection", "JMS connection is terminated")
            .exceptionally((throwable) -> {
                LOG.warn("Failed to pause the service", throwable);
                return null;
            })
            .thenCompose((x) -> serviceHandler.start())
            .thenAccept((x) -> serviceHandler.sendGreenStatus("JMS Connection", "JMS connection is re-established"))
            .exceptionally((throwable) -> {
                LOG.warn("Error occurred while attempting to handle JMS connection exception for service {}",
                    serviceHandler,
                    throwable);
                return null;
            });
    }
}
