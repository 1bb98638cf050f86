package com.pridelia.gateway.metrics.hybrid;

import com.pridelia.gateway.metrics.sink.SinkMeterImpl;
import com.pridelia.gateway.metrics.source.PublisherMeter;

import io.micrometer.core.instrument.MeterRegistry;

import net.jcip.annotations.Immutable;

/**
 * A {@link SinkMeterImpl} implementation with {@link HybridMeter}
 *
 */
@Immutable
public final class HybridMeterImpl extends SinkMeterImpl implements HybridMeter {

    /**
     * Held alongside the sink meters so one object records both sink and publisher metrics.
     */
    private final PublisherMeter publisherMeter;

    /**
     * Construct a {@link HybridMeterImpl}
     *
     * @param meterRegistry  A {@link MeterRegistry}
     * @param serviceName    The name of service to be used in the meter
     * @param publisherMeter a {@link PublisherMeter}
     */
    public HybridMeterImpl(MeterRegistry meterRegistry, String serviceName, PublisherMeter publisherMeter) {
        // The superclass registers the sink counters and timer on the registry immediately.
        super(meterRegistry, serviceName);

        this.publisherMeter = publisherMeter;
    }

    @Override
    public PublisherMeter getPublisherMeter() {
        return publisherMeter;
    }

}
