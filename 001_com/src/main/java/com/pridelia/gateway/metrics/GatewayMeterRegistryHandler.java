package com.pridelia.gateway.metrics;

import com.pridelia.gateway.config.model.latest.MetricsConfig;
import com.pridelia.gateway.framework.GatewayMeterRegistry;

import io.micrometer.core.instrument.MeterRegistry;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link GatewayMeterRegistry}. Initialize and Sanitize the Meter Registry implementation.
 */
@Immutable
public final class GatewayMeterRegistryHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayMeterRegistryHandler.class);

    /**
     * Has static methods only, so it is never instantiated.
     */
    private GatewayMeterRegistryHandler() {
        // NO-OP
    }

    /**
     * Handle the gateway meter registry by performing initialization and other checks.
     *
     * @param gatewayMeterRegistry the object for accessing {@link io.micrometer.core.instrument.MeterRegistry}
     * @param metricsConfig metrics configuration
     * @param applicationType service application type
     * @param applicationId service application id
     * @return the sanitized {@link GatewayMeterRegistry}
     */
    public static GatewayMeterRegistry handle(
        final GatewayMeterRegistry gatewayMeterRegistry,
        final MetricsConfig metricsConfig,
        final String applicationType,
        final String applicationId
    ) {
        // Sanitize runs first, so decoration always gets a non-null wrapper. A null or disabled
        // input becomes a no-op registry.
        final GatewayMeterRegistry sanitizedGatewayMeterRegistry = sanitize(gatewayMeterRegistry, metricsConfig);
        decorateMeterRegistry(sanitizedGatewayMeterRegistry, metricsConfig, applicationType, applicationId);
        return sanitizedGatewayMeterRegistry;
    }

    /**
     * Sanitize the meter registry if not properly set or metrics is disabled. Returns {@link NoopGatewayMeterRegistry}
     * for such cases.
     *
     * @param gatewayMeterRegistry the object for accessing {@link io.micrometer.core.instrument.MeterRegistry}
     * @param metricsConfig metrics configuration
     * @return the sanitized {@link GatewayMeterRegistry}
     */
    private static GatewayMeterRegistry sanitize(
        final GatewayMeterRegistry gatewayMeterRegistry,
        final MetricsConfig metricsConfig
    ) {
        // If the wrapper is null, metricsConfig is never read. Otherwise metricsConfig must not be
        // null.
        if (gatewayMeterRegistry == null || !metricsConfig.isEnabled()) {
            return new NoopGatewayMeterRegistry();
        } else if (gatewayMeterRegistry.getMeterRegistry() == null) {
            LOG.info("This application does not support exposing gateway metrics");
            return new NoopGatewayMeterRegistry();
        }

        return gatewayMeterRegistry;
    }

    /**
     * Get the underlying {@link io.micrometer.core.instrument.MeterRegistry} and decorate it with
     * common tags, filters, and binders. Returns, if no underlying meter registry is available.
     *
     * @param gatewayMeterRegistry the object for accessing {@link io.micrometer.core.instrument.MeterRegistry}
     * @param metricsConfig metrics configuration
     * @param applicationType service application type
     * @param applicationId service application id
     */
    private static void decorateMeterRegistry(
        final GatewayMeterRegistry gatewayMeterRegistry,
        final MetricsConfig metricsConfig,
        final String applicationType,
        final String applicationId
    ) {
        // The no-op registry returns null here, so a sanitized no-op input returns without
        // decorating anything.
        final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
        // If metrics is disabled, meter registry is `null` because we use Noop ones
        if (meterRegistry == null) {
            return;
        }

        MeterRegistryDecorator.decorate(meterRegistry, metricsConfig, applicationType, applicationId);
    }
}
