package com.dortaria.diffusion.comms.connection;

/**
 * Notifications from an {@link OutboundConnection} to its owner.
 */
public interface OutboundConnectionCallbacks {

    /**
     * The connection was lost and may be reconnected.
     */
    void onLost();

    /**
     * The connection was closed because a message exceeded the maximum message size.
     */
    void onMaximumMessageSizeExceeded();

    /**
     * The connection has been closed.
     */
    void onClosed();
}
