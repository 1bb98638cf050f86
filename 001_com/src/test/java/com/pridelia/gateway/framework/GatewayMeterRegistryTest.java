/*
 * Uses a SimpleMeterRegistry to check the tags that service meters put on their counters. A pause
 * counter is tagged by service name and pause reason, so each reason is counted apart. A
 * poll-failure counter is tagged with the simple class name of the exception once wrapper
 * exceptions are unwrapped. Counts are read back by looking up the meter name with its tags.
 */
package com.pridelia.gateway.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridelia.gateway.metrics.GatewayServiceMeter;
import com.pridelia.gateway.metrics.GatewayServiceMeterImpl;
import com.pridelia.gateway.metrics.source.PollingSourceServiceMeter;
import com.pridelia.gateway.metrics.source.PollingSourceServiceMeterImpl;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Tests of the tag helpers of {@link GatewayMeterRegistry}, through the service meters that use
 * them.
 */
class GatewayMeterRegistryTest {

    /**
     * Each test instance has its own registry, so counts from one test never reach the other.
     */
    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();

    @Test
    void serviceMetersAreTaggedWithServiceAndReason() {
        final GatewayServiceMeter meter = new GatewayServiceMeterImpl(registry, "svc1");

        meter.incrementPauseRequestTotalCounter(ServiceHandler.PauseReason.REQUESTED);
        meter.incrementPauseRequestTotalCounter(ServiceHandler.PauseReason.REQUESTED);
        // Two REQUESTED increments and one DISCONNECTED increment give counts of 2 and 1 on the
        // two reason tags of the same service.
        meter.incrementPauseRequestTotalCounter(ServiceHandler.PauseReason.DISCONNECTED);

        assertEquals(2.0, registry.get(GatewayServiceMeter.PAUSE_REQUEST_TOTAL_NAME)
            .tag("service", "svc1").tag("reason", "REQUESTED").counter().count());
        assertEquals(1.0, registry.get(GatewayServiceMeter.PAUSE_REQUEST_TOTAL_NAME)
            .tag("service", "svc1").tag("reason", "DISCONNECTED").counter().count());
    }

    @Test
    void failureMetersAreTaggedWithTheUnwrappedException() {
        final PollingSourceServiceMeter meter = new PollingSourceServiceMeterImpl(registry, "svc2");

        meter.incrementPollRequestFailedTotalCounter(new ExecutionException(new TimeoutException()));
        // A CompletionException around an ExecutionException around a TimeoutException also counts
        // as TimeoutException, so unwrapping goes through more than one layer.
        meter.incrementPollRequestFailedTotalCounter(
            new CompletionException(new ExecutionException(new TimeoutException())));
        meter.incrementPollRequestFailedTotalCounter(new IllegalStateException());
        // A CompletionException with no cause has nothing to unwrap, so it is counted under its
        // own name.
        meter.incrementPollRequestFailedTotalCounter(new CompletionException(null));

        // A required search throws when no meter matches, so the counter tagged None must already
        // exist; none of the four failures lands on it.
        assertEquals(0.0, failures("None"));
        assertEquals(2.0, failures("TimeoutException"));
        assertEquals(1.0, failures("IllegalStateException"));
        assertEquals(1.0, failures("CompletionException"));
    }

    /**
     * Looks up the failure counter of service svc2 for one exception tag.
     */
    private double failures(String exception) {
        return registry.get(PollingSourceServiceMeter.POLL_REQUEST_FAILED_TOTAL_NAME)
            .tag("service", "svc2").tag("exception", exception).counter().count();
    }
}
