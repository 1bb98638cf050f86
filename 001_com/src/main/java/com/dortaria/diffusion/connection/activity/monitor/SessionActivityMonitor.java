package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * Watches the connections of a session for activity from the server.
 */
public interface SessionActivityMonitor {

    /**
     * A monitor that does nothing.
     */
    SessionActivityMonitor NOOP = new SessionActivityMonitor() {
        // Every callback is empty, so a caller can hold this in place of null and call it without
        // checking.
        @Override
        public void onNewConnection(OutboundConnection connection) {
        }

        @Override
        public void onConnectionClosed() {
        }

        @Override
        public void onSystemPing() {
        }
    };

    /**
     * Start watching a new connection of the session.
     *
     * @param connection the connection
     */
    void onNewConnection(OutboundConnection connection);

    /**
     * Stop watching the current connection.
     */
    void onConnectionClosed();

    /**
     * Record a system ping from the server.
     */
    void onSystemPing();
}
