/*
 * Publishes three Micrometer gauges per AMQP connection, tagged with the server URL and the
 * connection identifier: whether the connection is up, how many retries have run since the last
 * success, and how many services use it. Each gauge reads an AtomicInteger that the hook methods
 * update.
 */
package com.pridelia.gateway.adapter.amqp.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Metrics service implementation for AMQP connection metrics.
 */
@ThreadSafe
public final class JmsConnectionMetricsServiceImpl implements JmsConnectionMetricsService {

    /** Determines if we connected to the AMQP server or not. */
    private final AtomicInteger amqpServerConnectionConnected;

    /** Amount of retries we have made to change {@link #amqpServerConnectionConnected} state to active. */
    private final AtomicInteger amqpServerConnectionRetries;

    /** Number of services using this connection. */
    private final AtomicInteger serviceCountUsingTheConnection;

    /** Micrometer meter registry for this gateway so we can add/remove meters. */
    private final MeterRegistry meterRegistry;

    /**
     * Shared by every gauge here and used by removeMeters to find them; removal matches any meter
     * in the registry carrying both tags.
     */
    private final List<Tag> connectionMetricsTags;

    public JmsConnectionMetricsServiceImpl(
        final MeterRegistry meterRegistry,
        final String amqpServerUrl,
        final String connectionIdentifier
    ) {
        this.meterRegistry = meterRegistry;

        connectionMetricsTags = List.of(
            Tag.of(TAG_KEY_URL, amqpServerUrl),
            Tag.of(TAG_KEY_CONNECTION_IDENTIFIER, connectionIdentifier)
        );

        // gauge returns the AtomicInteger it is given; keeping it in a field also holds the strong
        // reference the gauge needs, since Micrometer gauges only weakly reference their state
        // object.
        amqpServerConnectionConnected = meterRegistry.gauge(
            AMQP_SERVER_CONNECTION_ACTIVE,
            connectionMetricsTags,
            new AtomicInteger(0)
        );

        amqpServerConnectionRetries = meterRegistry.gauge(
            AMQP_SERVER_CONNECTION_RETRIES,
            connectionMetricsTags,
            new AtomicInteger(0)
        );

        serviceCountUsingTheConnection = meterRegistry.gauge(
            SERVICE_COUNT_USING_THE_CONNECTION,
            connectionMetricsTags,
            new AtomicInteger(0)
        );
    }

    @Override
    public void removeMeters() {
        Search.in(meterRegistry).tags(connectionMetricsTags).meters().forEach(meterRegistry::remove);
    }

    @Override
    public void setAmqpServerConnectionActive() {
        // Retries count only the current outage, so success resets them: four retries followed by
        // a connect reads 0 afterwards.
        amqpServerConnectionRetries.set(0);
        amqpServerConnectionConnected.set(1);
    }

    @Override
    public void incrementAmqpServerConnectionRetries() {
        amqpServerConnectionRetries.incrementAndGet();
    }

    @Override
    public void decrementServiceCountUsingTheConnection() {
        serviceCountUsingTheConnection.decrementAndGet();
    }

    @Override
    public void incrementServiceCountUsingTheConnection() {
        serviceCountUsingTheConnection.incrementAndGet();
    }
}
