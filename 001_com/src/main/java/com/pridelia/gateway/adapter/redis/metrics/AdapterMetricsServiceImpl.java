/*
 * Registers three Micrometer meters, each tagged with the service name: a gauge that polls the
 * stored topic count, a summary of keyspace event counts, and a timer of fetch durations. Callers
 * push values through the interface methods, and the registry reads the gauge on its own schedule.
 */
package com.pridelia.gateway.adapter.redis.metrics;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a metrics service.
 */
@ThreadSafe
final class AdapterMetricsServiceImpl implements AdapterMetricsService
{

    /**
     * Each call records one sample, so recording 3 adds one observation of value 3 rather than
     * three observations.
     */
    private final DistributionSummary eventsHistogram;
    private final Timer fetchTimer;

    /**
     * Written by setDiffusionTopicCount and read by the gauge, which the registry may sample from
     * another thread.
     */
    @GuardedBy("this")
    private volatile int diffusionTopicCount;

    AdapterMetricsServiceImpl(
        final String serviceName,
        final MeterRegistry meterRegistry
    )
    {
        final List<Tag> tags = Collections.singletonList(
            Tag.of("service", serviceName)
        );

        // The gauge holds a method reference to this object and reads the current count only when
        // the registry samples it.
        Gauge.builder("diffusion.topics", this::getDiffusionTopicCount)
            .tags(tags)
            .register(meterRegistry);

        this.eventsHistogram = meterRegistry.summary(
            "redis.keyspace.events",
            tags
        );

        this.fetchTimer = meterRegistry.timer(
            "redis.replication.timer",
            tags
        );
    }

    @Override
    public void countRedisKeyspaceEvents(final int events)
    {
        eventsHistogram.record(events);
    }

    @Override
    public synchronized void setDiffusionTopicCount(final int count)
    {
        this.diffusionTopicCount = count;
    }

    @Override
    public void recordFetchDuration(final Duration duration)
    {
        fetchTimer.record(duration);
    }

    /**
     * Package-private because its only caller is the gauge supplier registered in the constructor.
     */
    synchronized int getDiffusionTopicCount()
    {
        return diffusionTopicCount;
    }
}
