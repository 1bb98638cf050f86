package com.pridelia.gateway.metrics;

import com.pridelia.gateway.framework.GatewayMeterRegistry;

import io.micrometer.core.instrument.MeterRegistry;

import net.jcip.annotations.Immutable;

/**
 * Default implementation for {@link GatewayMeterRegistry}. Always return {@code null} for meter registry.
 */
@Immutable
final class NoopGatewayMeterRegistry implements GatewayMeterRegistry {

    @Override
    public MeterRegistry getMeterRegistry() {
        // Null is the signal GatewayMeterRegistryHandler checks to skip decoration.
        return null;
    }
}
