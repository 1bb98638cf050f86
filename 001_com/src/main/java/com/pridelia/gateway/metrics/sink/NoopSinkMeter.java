package com.pridelia.gateway.metrics.sink;

import com.pridelia.gateway.metrics.NoopGatewayServiceMeter;

import net.jcip.annotations.Immutable;

/**
 * A no-op {@link SinkMeter} implementation which does nothing in all methods.
 *
 */
@Immutable
public class NoopSinkMeter extends NoopGatewayServiceMeter implements SinkMeter {

    /**
     * Every method ignores its arguments, so null topics or exceptions are accepted.
     */
    @Override
    public void incrementSubscribedTopicsCounter() {
        // No-op method
    }

    @Override
    public void incrementUnsubscribedTopicsCounter() {
        // No-op method
    }

    @Override
    public void incrementSubscriptionClosedCounter() {
        // No-op method
    }

    @Override
    public void incrementSubscriptionErrorCounter() {
        // No-op method
    }

    @Override
    public void incrementSinkUpdateReceivedTotalCounter(String topic) {
        // No-op method
    }

    @Override
    public void incrementSinkUpdateSuccessTotalCounter(String topic) {
        // No-op method
    }

    @Override
    public void incrementSinkUpdateFailureTotalCounter(String topic, Throwable ex) {
        // No-op method
    }

    @Override
    public void recordSinkUpdateDurationTimer(String topic, long durationMillis) {
        // No-op method
    }

}
