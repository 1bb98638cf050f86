package com.pridelia.gateway.metrics.hybrid;

import com.pridelia.gateway.metrics.sink.NoopSinkMeter;
import com.pridelia.gateway.metrics.source.NoopPublisherMeter;
import com.pridelia.gateway.metrics.source.PublisherMeter;

import net.jcip.annotations.Immutable;

/**
 * A no-op {@link HybridMeter} implementation which does nothing in all methods.
 *
 */
@Immutable
public final class NoopHybridMeter extends NoopSinkMeter implements HybridMeter {

    @Override
    public PublisherMeter getPublisherMeter() {
        // A new instance is returned on each call; callers should not depend on identity.
        return new NoopPublisherMeter();
    }

}
