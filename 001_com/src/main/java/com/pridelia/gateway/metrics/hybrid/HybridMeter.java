package com.pridelia.gateway.metrics.hybrid;

import com.pridelia.gateway.metrics.sink.SinkMeter;
import com.pridelia.gateway.metrics.source.PublisherMeter;

/**
 * A meter for hybrid services which provides both {@link SinkMeter}
 * and {@link PublisherMeter}
 *
 */
public interface HybridMeter extends SinkMeter {

    /**
     * Get the underlying {@link PublisherMeter}
     *
     * @return the underlying {@link PublisherMeter}
     */
    PublisherMeter getPublisherMeter();

}
