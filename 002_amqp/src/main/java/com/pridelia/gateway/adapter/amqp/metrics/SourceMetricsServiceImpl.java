/*
 * Counts AMQP messages received by one source of one service in a Micrometer counter tagged with
 * the service, source name and source type, and removes meters by those tags.
 */
package com.pridelia.gateway.adapter.amqp.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class SourceMetricsServiceImpl implements SourceMetricsService {
    /** Counter for total amount of messages processed by the Service. */
    private final Counter messageReceivedTotalCounter;

    /** Micrometer meter registry for this gateway so we can add/remove meters. */
    private final MeterRegistry meterRegistry;

    private final List<Tag> sourceMetricsTags;

    public SourceMetricsServiceImpl(
        final MeterRegistry meterRegistry,
        final String serviceName,
        final String sourceName,
        final String sourceType
    ) {
        this.meterRegistry = meterRegistry;

        // The service tag key is a literal here, unlike the other two keys taken from the
        // interface.
        sourceMetricsTags = List.of(
            Tag.of("service", serviceName),
            Tag.of(TAG_KEY_SOURCE_NAME, sourceName),
            Tag.of(TAG_KEY_SOURCE_TYPE, sourceType));
        this.messageReceivedTotalCounter =
            meterRegistry.counter(AMQP_RECEIVED_MESSAGE_COUNT, sourceMetricsTags);
    }

    @Override
    public void incrementAmqpReceivedMessageCount() {
        this.messageReceivedTotalCounter.increment();
    }

    @Override
    public void removeMeters() {
        // Removes every meter in the registry carrying all three tags, which includes the counter
        // created in the constructor.
        Search.in(meterRegistry).tags(sourceMetricsTags).meters().forEach(meterRegistry::remove);
    }
}
