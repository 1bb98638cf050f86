package com.pridelia.gateway.metrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;

import net.jcip.annotations.ThreadSafe;

/**
 * A meter registry that records nothing: a composite registry with no registries, whose meters are
 * all no-op meters.
 */
@ThreadSafe
public final class NoopMeterRegistry extends CompositeMeterRegistry {

    /**
     * Constructor.
     */
    public NoopMeterRegistry() {
        // A composite with no registries added hands out no-op meters. Adding one here would make
        // it record.
        super(Clock.SYSTEM);
    }
}
