package com.pridelia.gateway.config.model.latest;

import java.util.Map;

/**
 * Version independent model for configuring Diffusion connections.
 *
 */
public interface DiffusionConfig {

    /**
     * The default reconnection to Diffusion interval.
     */
    Long DEFAULT_RECONNECT_INTERVAL_MS = 5_000L;

    /**
     * Returns the Diffusion server URL.
     *
     * @return the URL
     */
    String getUrl();

    /**
     * Returns the Diffusion server principal.
     *
     * @return the principal
     */
    String getPrincipal();

    /**
     * Returns the Diffusion server password.
     *
     * @return the password
     */
    String getPassword();

    /**
     * Returns client properties for the Diffusion server connection.
     *
     * @return the properties
     */
    Map<String, String> getProperties();

    /**
     * Returns the maximum message size the Diffusion server will receive.
     *
     * @return the maximum message size in bytes
     */
    Integer getMaximumMessageSize();

    /**
     * Returns the maximum message queue size for both input and output queues.
     *
     * @return the queue size
     */
    Integer getMaximumQueueSize();

    /**
     * Returns the input buffer size for the Diffusion connection.
     *
     * @return the buffer size in bytes
     */
    Integer getInputBufferSize();

    /**
     * Returns the output buffer size for the Diffusion connection.
     *
     * @return the buffer size
     */
    Integer getOutputBufferSize();

    /**
     * Returns the recovery buffer size for the Diffusion connection.
     *
     * @return the buffer size in bytes
     */
    Integer getRecoveryBufferSize();

    /**
     * Returns the reconnect interval.
     *
     * <p>
     * This is the time in milliseconds between connection attempts when the
     * Diffusion server is unavailable. The default value is 5000.
     *
     * @return The time between reconnection attempts in milliseconds
     */
    Long getReconnectIntervalMs();
}
