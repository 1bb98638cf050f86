/*
 * Builds and owns the process-wide metrics setup: a meter registry made from a configuration map,
 * and a Prometheus HTTP server fed by that registry. Callers must run initializeMeterRegistry
 * before initializePrometheusServer, because the server is built only from the Prometheus registry
 * and configuration that the first call stores. A null map yields a no-op registry and leaves no
 * Prometheus registry, so the later server call just logs and returns. All mutable state is
 * guarded by the instance lock. cleanup stops the server and clears every field, so the shared
 * instance can be initialized again.
 */
package com.pridelia.gateway.metrics;

import com.pridelia.gateway.metrics.configuration.GlobalApplicationConfiguration;
import com.pridelia.gateway.metrics.configuration.PrometheusConfiguration;
import com.pridelia.gateway.metrics.configuration.SimpleGlobalApplicationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.jmx.JmxConfig;
import io.micrometer.jmx.JmxMeterRegistry;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton implementation of {@link MetricsHandler}.
 *
 */
@ThreadSafe
final class SimpleMetricsHandler implements MetricsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleMetricsHandler.class);

    /**
     * Used only to turn the configuration map into a SimpleGlobalApplicationConfig; the
     * singleton's mapper ignores unknown keys.
     */
    private final ObjectMapper objectMapper;

    /**
     * This and the other mutable fields are only read and written from synchronized methods.
     */
    private MeterRegistry meterRegistry;

    private PrometheusServer prometheusServer;

    /**
     * Stored so that initializePrometheusServer and the port and path getters can read the
     * validated values; it stays null until initializeMeterRegistry is given a non-null map.
     */
    private PrometheusConfiguration prometheusConfiguration;

    /**
     * Kept apart from the composite registry because the Prometheus server is built from this
     * registry directly. Its being non-null is what lets initializePrometheusServer proceed.
     */
    private PrometheusMeterRegistry prometheusMeterRegistry;

    /**
     * Takes the mapper as given, so how it handles unknown keys is up to the caller; the shared
     * instance uses the private constructor instead.
     */
    SimpleMetricsHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The holder class is initialized, and the instance built, on the first call, and JVM class
     * initialization makes that happen once across threads.
     */
    public static MetricsHandler getInstance() {
        return MetricsHandlerHolder.INSTANCE;
    }

    @Override
    public synchronized MeterRegistry initializeMeterRegistry(Map<String, Object> globalConfigurationParams) {
        // Repeat calls return the first registry and ignore the new map; call cleanup first to
        // apply a different configuration.
        if (meterRegistry != null) {
            LOG.debug("Meter registry is already initialized");
            return meterRegistry;
        }
        if (globalConfigurationParams == null) {
            LOG.info("Exposing metrics has been disabled");
            meterRegistry = new NoopMeterRegistry();

            return meterRegistry;
        }

        final GlobalApplicationConfiguration globalApplicationConfig = objectMapper
                .convertValue(globalConfigurationParams, SimpleGlobalApplicationConfig.class);

        prometheusConfiguration = globalApplicationConfig.getPrometheusConfiguration();
        // Validation runs before any registry is created, so a bad path or port throws
        // IllegalArgumentException and leaves meterRegistry null, which allows a later retry.
        validatePrometheusConfig(prometheusConfiguration);

        prometheusMeterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        final CompositeMeterRegistry compositeMeterRegistry = new CompositeMeterRegistry();
        compositeMeterRegistry.add(prometheusMeterRegistry);

        // JMX is optional, while the Prometheus registry is part of the composite whenever a map
        // is given.
        if (globalApplicationConfig.jmxMetricsIsEnabled()) {
            LOG.info("JMX metrics is enabled");
            compositeMeterRegistry.add(new JmxMeterRegistry(new SimpleJmxConfig(), Clock.SYSTEM));
        }

        meterRegistry = compositeMeterRegistry;

        return compositeMeterRegistry;
    }

    @Override
    public synchronized void initializePrometheusServer(ScheduledExecutorService executorService)
            throws IOException {
        // Unlike initializeMeterRegistry, a second call here is an error rather than a no-op.
        if (prometheusServer != null) {
            throw new IllegalStateException("Prometheus server is already initialized");
        }

        if (prometheusMeterRegistry == null) {
            LOG.debug(
                    "Prometheus meter registry is not configured to initialize the Prometheus server, " +
                            "most likely because metrics are not enabled in the configuration or " +
                            "MeterRegistry is not initialized");

            return;
        }

        prometheusServer = new PrometheusServer(
                prometheusMeterRegistry,
                prometheusConfiguration.getPort(),
                prometheusConfiguration.getPath()
        );

        // The server runs as a task on the caller's executor, so this method returns without
        // waiting for it.
        executorService.submit(prometheusServer);
    }

    @Override
    public synchronized void cleanup() {
        // Works whether or not a server was started; with none, it only clears the fields.
        if (prometheusServer != null) {
            LOG.info("Stopping Prometheus server");
            prometheusServer.stop();
        }

        // The field variables meterRegistry, prometheusServer and etc, need to be reset to null
        // such that 'initializeMeterRegistry' can be properly called again. See getInstance().
        meterRegistry = null;
        prometheusServer = null;
        prometheusConfiguration = null;
        prometheusMeterRegistry = null;
    }

    /**
     * Valid only after initializeMeterRegistry got a non-null map; otherwise
     * prometheusConfiguration is null here, as it is for getPrometheusPath.
     */
    synchronized int getPrometheusPort() {
        return prometheusConfiguration.getPort();
    }

    synchronized String getPrometheusPath() {
        return prometheusConfiguration.getPath();
    }

    private void validatePrometheusConfig(PrometheusConfiguration prometheusConfig) {
        final String prometheusPath = prometheusConfig.getPath();
        // Example: a null path or "" is rejected, while "/prometheus" passes.
        if (prometheusPath == null || prometheusPath.isEmpty()) {
            throw new IllegalArgumentException("The path configured for Prometheus endpoint is null or empty");
        }

        // Example: -1 is rejected, while 0 and 8085 both pass; no upper bound is checked.
        final int port = prometheusConfig.getPort();
        // A port of 0 is accepted
        if (port < 0) {
            throw new IllegalArgumentException("Prometheus port number '" + port + "' is invalid");
        }
    }

    private static final class SimpleJmxConfig implements JmxConfig {
        private static final String JMX_DOMAIN = "com.pridelia.gateway";

        @Override
        public String domain() {
            return JMX_DOMAIN;
        }

        /**
         * Returning null for every key makes Micrometer fall back to its default for each JMX
         * setting other than the domain.
         */
        @Override
        public String get(String key) {
            // No namespacing required now
            return null;
        }
    }

    private static class MetricsHandlerHolder {
        private static final SimpleMetricsHandler INSTANCE = new SimpleMetricsHandler();
    }

    private SimpleMetricsHandler() {
        // Turning this off lets the map hold keys that SimpleGlobalApplicationConfig does not
        // declare without failing the conversion.
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

}
