package com.pridelia.gateway.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Handles the metrics-related tasks such as initializing the meter registry for this application.
 * It also initializes the Prometheus server to expose metrics to the pull based services.
 */
public interface MetricsHandler {

    /**
     * Default implementation of metrics handler.
     */
    MetricsHandler INSTANCE = SimpleMetricsHandler.getInstance();

    /**
     * Initializes the {@link MeterRegistry} for collecting metrics.
     *
     * @param configMap configuration specific to the application
     * @return the initialized {@link MeterRegistry}
     */
    MeterRegistry initializeMeterRegistry(Map<String, Object> configMap);

    /**
     * Initializes the Prometheus HTTP server if not already initialized. Registers a {@link PrometheusServer}
     * to expose metrics in Prometheus format.
     * This is expected to be a blocking operation based on the implementation. If the Prometheus server cannot be
     * started (because port or path is already assigned to some other services) then, an {@link IOException} is
     * thrown.
     *
     * @param executor executor service to be used to start the Prometheus server
     * @throws IOException if there is any error in initializing the Prometheus server
     */
    void initializePrometheusServer(ScheduledExecutorService executor) throws IOException;

    /**
     * Method to cleanup any adapter specific configuration and shutdown of multiple services instance.
     */
    void cleanup();
}
