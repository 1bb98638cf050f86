/*
 * Implements the connection metrics hooks as methods that do nothing, so connection code can call
 * them unconditionally when no meter registry is wanted.
 */
package com.pridelia.gateway.adapter.amqp.metrics;

import net.jcip.annotations.Immutable;

@Immutable
public final class NoopJmsConnectionMetricsService implements JmsConnectionMetricsService {

    @Override
    public void removeMeters() {
        // No Op
    }

    @Override
    public void setAmqpServerConnectionActive() {
        // No Op
    }

    @Override
    public void incrementAmqpServerConnectionRetries() {
        // No Op
    }

    @Override
    public void decrementServiceCountUsingTheConnection() {
        // No Op
    }

    @Override
    public void incrementServiceCountUsingTheConnection() {
        // No Op
    }
}
