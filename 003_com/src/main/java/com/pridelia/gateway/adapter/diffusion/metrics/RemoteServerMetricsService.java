package com.pridelia.gateway.adapter.diffusion.metrics;

/**
 * Provides metrics functionalities for remote server
 *
 */
public interface RemoteServerMetricsService extends MetricsService {

    /**
     * Tag key for the server URL that scopes the session gauges.
     */
    String TAG_KEY_URL = "url";

    String DIFFUSION_SESSION_CONNECTED = METRICS_PREFIX + "remote.diffusion.session.connected";

    String DIFFUSION_SESSION_RECONNECTION_ATTEMPTS = METRICS_PREFIX + "remote.diffusion.session.reconnection.attempts";

    String DIFFUSION_SESSION_RECREATION_ATTEMPTS = METRICS_PREFIX + "remote.diffusion.session.recreation.attempts";

    /**
     * Set Diffusion session connected
     */
    void setDiffusionSessionConnected();

    /**
     * Set Diffusion session disconnected
     */
    void setDiffusionSessionDisConnected();

    /**
     * Increment Diffusion session reconnection attempts
     */
    void incrementDiffusionSessionReconnectionAttempts();

    /**
     * Increment Diffusion session re-creation attempts
     */
    void incrementDiffusionSessionRecreationAttempts();
}
