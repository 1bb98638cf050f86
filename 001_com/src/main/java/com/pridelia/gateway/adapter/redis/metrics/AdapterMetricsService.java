package com.pridelia.gateway.adapter.redis.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

/**
 * Metrics service
 */
public interface AdapterMetricsService
{

    /**
     * Observe the reported events
     * @param events The number of events that have been reported
     */
    void countRedisKeyspaceEvents(int events);

    /**
     * Update the count of Diffusion topics currently being written to
     *
     * @param count The number of topics
     */
    void setDiffusionTopicCount(int count);

    /**
     * Record the time taken to fetch data from Redis
     *
     * @param duration The duration
     */
    void recordFetchDuration(Duration duration);

    /**
     * @param serviceName   Then name of the service
     * @param meterRegistry The meter registry
     * @return A service
     */
    static AdapterMetricsService build(final String serviceName, final MeterRegistry meterRegistry)
    {
        return new AdapterMetricsServiceImpl(serviceName, meterRegistry);
    }

}
