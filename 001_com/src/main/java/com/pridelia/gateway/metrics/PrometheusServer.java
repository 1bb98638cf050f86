package com.pridelia.gateway.metrics;

import com.sun.net.httpserver.HttpServer;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP server that exposes metrics in Prometheus format at the given
 * base path. Only pull-based metric collectors from Prometheus use this server.
 * The server listens at the port provided during the Prometheus server
 * initialization.
 */
@ThreadSafe
final class PrometheusServer implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PrometheusServer.class);
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String PROMETHEUS_CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

    private final HttpServer httpServer;
    private final PrometheusMeterRegistry meterRegistry;
    private final String path;
    private final int port;

    /**
     * Create a {@link PrometheusServer} that tracks and exposes metrics
     * using the {@link PrometheusMeterRegistry} created for this server.
     *
     * @param meterRegistry  The MeterRegistry to use
     * @param port The port to use for receiving Prometheus metrics
     * @param path The base path of the Prometheus server where metrics are exposed
     * @throws IOException if the HTTP server cannot be bound to the port
     */
    PrometheusServer(final PrometheusMeterRegistry meterRegistry, final int port, final String path) throws IOException {
        // Binds immediately, so a port already in use fails here with IOException, before run. A
        // backlog of 0 uses the system default.
        this.httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        this.meterRegistry = meterRegistry;
        // Normalises the path to a leading slash, for example "metrics" becomes "/metrics".
        this.path = path.startsWith("/") ? path : "/" + path;
        this.port = port;
    }


    /**
     * Register the metrics context at the base path and start the HTTP server.
     * The HTTP server can be stopped using the {@link #stop()}.
     */
    @Override
    public void run() {
        LOG.info("Starting the Prometheus server to expose metrics at '{}:{}'", path, port);
        httpServer.createContext(path, httpExchange -> {
            // Scrapes afresh on every request, so each response reflects current meter values.
            final String response = meterRegistry.scrape();
            httpExchange.getResponseHeaders().set(HEADER_CONTENT_TYPE, PROMETHEUS_CONTENT_TYPE);
            // The length is the UTF-8 byte count, not the string length, because non-ASCII
            // characters take more than one byte.
            httpExchange.sendResponseHeaders(200, response.getBytes(StandardCharsets.UTF_8).length);
            // Closing the body stream completes the exchange.
            try (final OutputStream os = httpExchange.getResponseBody()) {
                os.write(response.getBytes(StandardCharsets.UTF_8));
            }
        });

        // No executor is set, so requests are handled by the server's default dispatching.
        httpServer.start();
    }

    /**
     * Stop the HTTP server, waiting up to 3 seconds for current
     * exchanges to finish before closing them.
     */
    void stop() {
        httpServer.stop(3);
    }

    /**
     * Get the base path where the Prometheus server is running.
     *
     * @return The base path
     */
    String getPath() {
        return path;
    }
}
