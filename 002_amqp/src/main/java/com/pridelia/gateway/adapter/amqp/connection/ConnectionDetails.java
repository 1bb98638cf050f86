package com.pridelia.gateway.adapter.amqp.connection;

import com.pridelia.gateway.adapter.amqp.AmqpServiceHandler;
import com.pridelia.gateway.adapter.amqp.metrics.JmsConnectionMetricsService;

import jakarta.jms.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the connection details of an AMQP source or sink service.
 * It is responsible for storing and providing access to the connection details and managing the
 * exception listener and metrics service associated with the connection.
 * This class is also meant to keep track of service handlers that are using the connection.
 */
@ThreadSafe
public final class ConnectionDetails {
    /**
     * Completed by ConnectionDetailsFactory after construction, so callers must wait on it rather
     * than assume a live connection.
     */
    private final CompletableFuture<Connection> connectionFuture;
    private final ConnectionExceptionListener connectionExceptionListener;
    /**
     * Keyed by service name. Registering the same name again replaces the handler but still
     * increments the metric count, so the count can overstate the number of services.
     */
    private final Map<String, AmqpServiceHandler> serviceHandlersUsingThisConnection = new ConcurrentHashMap<>();
    private final JmsConnectionMetricsService jmsConnectionMetricsService;

    public ConnectionDetails(
        CompletableFuture<Connection> connectionFuture,
        ConnectionExceptionListener connectionExceptionListener,
        JmsConnectionMetricsService jmsConnectionMetricsService) {
        this.connectionFuture = connectionFuture;
        this.connectionExceptionListener = connectionExceptionListener;
        this.jmsConnectionMetricsService = jmsConnectionMetricsService;
    }

    CompletableFuture<Connection> getConnectionFuture() {
        return connectionFuture;
    }

    void registerServiceHandler(String serviceName, AmqpServiceHandler serviceHandler) {
        serviceHandlersUsingThisConnection.put(serviceName, serviceHandler);
        jmsConnectionMetricsService.incrementServiceCountUsingTheConnection();
    }

    List<AmqpServiceHandler> getRegisteredServiceHandlers() {
        // Returns a copy so callers can iterate while handlers are added or removed concurrently.
        return new ArrayList<>(serviceHandlersUsingThisConnection.values());
    }

    boolean hasExceptionOccurred() {
        return connectionExceptionListener.hasExceptionOccurred();
    }

    Set<String> getRegisteredServiceNames() {
        // This is a live view of the map's keys, not a snapshot.
        return serviceHandlersUsingThisConnection.keySet();
    }

    void removeService(String serviceName) {
        AmqpServiceHandler removed = serviceHandlersUsingThisConnection.remove(serviceName);
        // Only decrement for an actual removal, so removing an unknown or already removed name
        // leaves the count unchanged.
        if (removed != null) {
            jmsConnectionMetricsService.decrementServiceCountUsingTheConnection();
        }
    }

    boolean hasServicesRegistered() {
        return !serviceHandlersUsingThisConnection.isEmpty();
    }

    void removeConnectionMeters() {
        jmsConnectionMetricsService.removeMeters();
    }
}
