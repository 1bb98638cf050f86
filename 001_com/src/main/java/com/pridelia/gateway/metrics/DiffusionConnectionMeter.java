package com.pridelia.gateway.metrics;

import net.jcip.annotations.ThreadSafe;

/**
 * Meter for Diffusion connection.
 */
@ThreadSafe
public interface DiffusionConnectionMeter {
    /**
     * Name of the meter for Diffusion session connections.
     */
    String DIFFUSION_SESSION_CONNECTED  = "gateway.diffusion.session.connected";
    /**
     * Name of the meter for attempts to reconnect Diffusion.
     */
    String DIFFUSION_SESSION_RECONNECTION_ATTEMPTS = "gateway.diffusion.session.reconnection.attempts";
    /**
     * Name of the meter for attempts on the Diffusion connection.
     */
    String DIFFUSION_CONNECTION_ATTEMPTS = "gateway.diffusion.connection.attempts";

    /**
     * Update the Diffusion connection gauge.
     */
    void setDiffusionSessionConnected();

    /**
     * Update the Diffusion connection gauge, to set that the session is disconnected.
     */
    void setDiffusionSessionDisConnected();

    /**
     * Update the Diffusion reconnection attempts gauge.
     */
    void incrementDiffusionSessionReconnectionAttempts();

    /**
     * Update the Diffusion connection attempts gauge.
     */
    void incrementDiffusionConnectionAttempts();
}
